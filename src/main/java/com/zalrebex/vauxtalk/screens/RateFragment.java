/*
 * Rating prompt screen with four buttons, each of which reports a choice to the SaveStateListener
 * and then closes the host activity. The main button also opens this app's store page. Rating or
 * declining passes type 1 with skipAction false; close and later pass type 0 with skipAction true.
 * setListener must be called before a tap, since the handlers use the listener unchecked.
 */
package com.zalrebex.vauxtalk.screens;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.core.util.Logger;

public class RateFragment extends ZangiBaseFragment {
    private SaveStateListener listener;

    private String tag = RateFragment.class.getCanonicalName();

    public RateFragment() {
        setJid(tag);
        setCurrentScreen(ScreenType.R_SH_IN_RATE);
    }

    /**
     * Builds the store details address by appending this app's package name to the store base
     * address. It then starts a view intent for that address with request code 100. If no app can
     * handle the intent, the ActivityNotFoundException is logged and dropped, so the caller goes
     * on to finish the activity either way.
     */
    private void openStorePage(Activity activity) {
        final String PLAY_STORE_LINK = "http://play.google.com/store/apps/details?id=";
        Uri uri = Uri.parse(PLAY_STORE_LINK + activity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            Logger.d(tag, e.getMessage());
        }
    }

    public void setListener(SaveStateListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_rate_fragment, container, false);

        view.findViewById(R.id.btn_functional).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(1, System.currentTimeMillis(), false);
                // The store page is launched before finish, so the view intent goes out while the
                // activity still exists.
                openStorePage(getActivity());
                getActivity().finish();
            }
        });

        view.findViewById(R.id.close_rate_share_invite_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        view.findViewById(R.id.btn_later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(0, System.currentTimeMillis(), true);
                getActivity().finish();
            }
        });

        view.findViewById(R.id.no_tanks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.saveState(1, System.currentTimeMillis(), false);
                getActivity().finish();
            }
        });

        return view;
    }
}
