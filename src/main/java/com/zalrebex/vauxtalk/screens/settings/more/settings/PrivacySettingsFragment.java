/*
 * Privacy screen with a row leading to the blocked contacts. When AppConstants.IS_NOTIFY_WHO_JOINS
 * is set, it also has a row whose switch says whether the server tells the user's contacts that
 * the user joined. Tapping that row sends the opposite of the switch's state to the server in the
 * background. Only a successful answer stores the new value in config and moves the switch, so the
 * saved value and the switch follow the server.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.audio.ZangiHttpService;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.io.IOException;

/**
 * Privacy, opened from the More tab: the blocked contacts, and whether the server tells the
 * user's contacts that the user joined. The switch is saved only once the server accepted it.
 */
public class PrivacySettingsFragment extends ZangiBaseFragment {
    private static final String TAG = PrivacySettingsFragment.class.getCanonicalName();
    /**
     * Config key of the saved choice; with nothing saved, the switch starts on.
     */
    private static final String NOTIFY_WHO_JOINS_KEY = "notifyWhoJoinsKey";
    private SwitchCompat notifySwitch;

    public PrivacySettingsFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.privacy_settings_fragment, container, false);
        view.findViewById(R.id.blocked_contacts_row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentNavigator().showFragment(BlockContactsFragment.class);
            }
        });
        View notifyRow = view.findViewById(R.id.notify_joins_row);
        notifySwitch = (SwitchCompat) view.findViewById(R.id.notify_joins_switch);
        if (AppConstants.IS_NOTIFY_WHO_JOINS) {
            notifySwitch.setChecked(getConfigService().getBoolean(NOTIFY_WHO_JOINS_KEY, true));
            notifyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The requested value is the opposite of what the switch shows now; the switch
                    // itself doesn't change until the server answers.
                    saveNotifyWhoJoins(!notifySwitch.isChecked());
                }
            });
            // The switch can't be toggled on its own, so every change goes through the row and the
            // server round trip.
            notifySwitch.setClickable(false);
        } else {
            notifyRow.setVisibility(View.GONE);
        }
        return view;
    }

    private void saveNotifyWhoJoins(final boolean notify) {
        // When offline, the request isn't tried and the switch keeps its state.
        if (!isNetworkConnected()) {
            showToast(R.string.not_connected);
            return;
        }
        new AsyncTask<Void, Void, ServiceResult<Boolean>>() {
            @Override
            protected ServiceResult<Boolean> doInBackground(Void... params) {
                try {
                    return ZangiHttpService.getInstance().setUserSettings(notify);
                } catch (IOException e) {
                    Logger.error(TAG, "setUserSettings failed " + e.getMessage());
                    // An IOException becomes null, which onPostExecute treats like a refusal.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(ServiceResult<Boolean> result) {
                // Once the screen is gone the result is dropped, leaving the saved value
                // unchanged.
                if (isDestroyed()) {
                    return;
                }
                if (result != null && result.isOk()) {
                    getConfigService().putBoolean(NOTIFY_WHO_JOINS_KEY, notify, true);
                    notifySwitch.setChecked(notify);
                } else {
                    showToast(R.string.not_connected_server_error);
                }
            }
        }.execute();
    }
}
