/*
 * Reuses SettingsFragment's view unchanged and only retitles the host activity's action bar with
 * the settings string.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.settings.more.settings.SettingsFragment;

public class SmsSettingsFragment extends SettingsFragment {
    private static final String FRAGMENT_TAG = SmsSettingsFragment.class.getCanonicalName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The cast requires the host to be an AppCompatActivity. When it has no support action
        // bar, the title is left unchanged.
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(R.string.action_settings);
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Adds nothing beyond the parent's behavior.
        super.onViewCreated(view, savedInstanceState);
    }
}
