/*
 * Chat settings screen with a row that opens the background chooser activity and two rows that
 * toggle switches for the quick chat dialog and left/right switching. Each switch starts from the
 * storage service value, falling back to the config value and then to a literal default. A tap on
 * a row flips its switch and stores the new value as a "true" or "false" string. The switch's own
 * change listener stores it as well.
 */
package com.zalrebex.vauxtalk.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.vauxtalk.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangi.core.util.AppConstants;

public class ChatSettingsFragment extends ZangiBaseFragment {
    private static final String TAG = ChatSettingsFragment.class.getCanonicalName();
    /**
     * Holds the quick chat state under AppConstants.quickChatEnableKey.
     */
    private SwitchCompat quickDialogSwitch;
    /**
     * Holds the left/right state under AppConstants.switchToLeftKey.
     */
    private SwitchCompat leftRightSwitch;
    public ChatSettingsFragment() {
        setJid(TAG);
        setCurrentScreen(ScreenType.MORE_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_settings_fragment, container, false);

        RelativeLayout chatBackground = (RelativeLayout)view.findViewById(R.id.chat_background);
        RelativeLayout showQuickDialog = (RelativeLayout) view.findViewById(R.id.show_quick_chat_dialog);
        RelativeLayout switchRightLeft = (RelativeLayout) view.findViewById(R.id.switch_left_right);
        quickDialogSwitch = (SwitchCompat)view.findViewById(R.id.check_box_quick_dialog);
        leftRightSwitch = (SwitchCompat)view.findViewById(R.id.check_switch_left_right);

        chatBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts ScreenChooseBackground as a separate activity. This screen does not wait
                // for a result from it.
                Intent chooseIntent = new Intent(getActivity(), ScreenChooseBackground.class);
                chooseIntent.putExtra(AppConstants.userIndividualBackgroundKey, "");
                startActivity(chooseIntent);
            }
        });

        // Lookup order is storage first, then config, then false. For example, an empty storage
        // and a config with no key give an unchecked switch.
        boolean leftState = getStorageService().getBoolean(AppConstants.switchToLeftKey, getConfigService().getBoolean(AppConstants.switchToLeftKey, false));
        leftRightSwitch.setChecked(leftState);


        // Same storage-then-config lookup as above, but the final default is true, so the quick
        // dialog starts on when neither source has a value.
        boolean quickChatEnabled = getStorageService().getBoolean(AppConstants.quickChatEnableKey, getConfigService().getBoolean(AppConstants.quickChatEnableKey, true));
        quickDialogSwitch.setChecked(quickChatEnabled);

        showQuickDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setChecked also fires the listener registered below, so the value is stored
                // twice.
                if (quickDialogSwitch.isChecked()) {
                    quickDialogSwitch.setChecked(false);
                    getStorageService().putString(AppConstants.quickChatEnableKey, String.valueOf(false));
                } else {
                    quickDialogSwitch.setChecked(true);
                    getStorageService().putString(AppConstants.quickChatEnableKey, String.valueOf(true));
                }
            }
        });

        switchRightLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftRightSwitch.isChecked()) {
                    leftRightSwitch.setChecked(false);
                    getStorageService().putString(AppConstants.switchToLeftKey, String.valueOf(false));
                } else {
                    leftRightSwitch.setChecked(true);
                    getStorageService().putString(AppConstants.switchToLeftKey, String.valueOf(true));
                }
            }
        });
        // Registered only after the initial setChecked calls above, so loading the saved state
        // does not write it back to storage.
        quickDialogSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getStorageService().putString(AppConstants.quickChatEnableKey, String.valueOf(isChecked));
            }
        });

        leftRightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getStorageService().putString(AppConstants.switchToLeftKey, String.valueOf(isChecked));
            }
        });

        return view;
    }
}
