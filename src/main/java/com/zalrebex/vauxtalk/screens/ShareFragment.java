/*
 * Share prompt screen in which each of its four buttons reports a choice to the SaveStateListener
 * and then finishes the host activity. The main button also calls the inherited sendInviteEmail
 * with "Share". Sharing or declining passes type 2 with skipAction false; close and later pass
 * type 1 with skipAction true.
 */
package com.zalrebex.vauxtalk.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;

public class ShareFragment extends ZangiBaseFragment {
    private SaveStateListener listener;

    private String tag = ShareFragment.class.getCanonicalName();

    /**
     * Uses the canonical class name as the screen id and marks the screen with the share type.
     */
    public ShareFragment() {
        setJid(tag);
        setCurrentScreen(ScreenType.R_SH_IN_SHARE);
    }

    /**
     * Set this before the view can be tapped, because the handlers call the listener without
     * checking for null.
     */
    public void setListener(SaveStateListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_share_fragment, container, false);

        view.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(2, System.currentTimeMillis(), false);
                sendInviteEmail("Share");
                getActivity().finish();
            }
        });

        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(1, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        view.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(1, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        view.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(2, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return view;
    }
}
