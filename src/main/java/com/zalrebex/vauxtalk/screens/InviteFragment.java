/*
 * Invite prompt screen whose four buttons each record a choice through the SaveStateListener and
 * then finish the host activity. The main button also calls the inherited sendInviteSms with an
 * empty string. Acting or declining passes type 3 with skipAction false; close and later pass type
 * 2 with skipAction true.
 */
package com.zalrebex.vauxtalk.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;

public class InviteFragment extends ZangiBaseFragment {
    private SaveStateListener listener;

    private String tag = InviteFragment.class.getCanonicalName();

    /**
     * The canonical class name serves as this screen's id and is set together with the invite
     * screen type.
     */
    public InviteFragment() {
        setJid(tag);
        setCurrentScreen(ScreenType.R_SH_IN_INVITE);
    }

    /**
     * Call this before any button can be tapped, because every click handler uses the listener
     * without a null check.
     */
    public void setListener(SaveStateListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_invite_fragment, container, false);

        view.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(3, System.currentTimeMillis(), false);
                sendInviteSms("");
                getActivity().finish();
            }
        });

        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        view.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(2, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        // No thanks records the same type 3, non-skip choice as the main button but sends nothing.
        view.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(3, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return view;
    }
}
