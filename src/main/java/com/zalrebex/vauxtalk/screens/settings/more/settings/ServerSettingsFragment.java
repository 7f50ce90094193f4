/*
 * Edits the media server host kept in config. The field starts with the stored host, or a built-in
 * default when none is stored, and saving writes the trimmed text and leaves the screen.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.view.View;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.settings.CodeEntryFragment;

/**
 * The media (RTMP) server host the More tab shows; saving a new host stores it for the next
 * connection and closes the screen.
 */
public class ServerSettingsFragment extends CodeEntryFragment {
    private static final String TAG = ServerSettingsFragment.class.getCanonicalName();
    private static final String RTMP_HOST_KEY = "RTMP_HOST_v330.com.beint.zangi.core.c.b";

    public ServerSettingsFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    protected void bind() {
        infoView.setText(R.string.server_settings_info);
        inputView.setText(getConfigService().getString(RTMP_HOST_KEY, "vt.stream.example"));
        button.setText(R.string.save_text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String host = inputView.getText().toString().trim();
                // An empty field saves nothing and the screen stays open; the host isn't otherwise
                // checked.
                if (host.length() > 0) {
                    getConfigService().putString(RTMP_HOST_KEY, host, true);
                    goBack();
                }
            }
        });
    }
}
