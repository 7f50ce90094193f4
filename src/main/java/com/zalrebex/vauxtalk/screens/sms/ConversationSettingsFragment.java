/*
 * Shows the conversation settings screen, whose background row opens the background chooser.
 * onResume reads an SmsSession from the shared main-activity arguments under
 * AppConstants.chatSettingsAction, or makes an empty one if none is stored. The row's click
 * handler writes that session back into getActivityArgs2 under the same key before starting
 * ScreenChooseBackground, so the chooser can read it. The click therefore relies on onResume
 * having set the field first.
 */
package com.zalrebex.vauxtalk.screens.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.screens.ZangiBaseFragment;
import com.zalrebex.zangi.core.model.sms.SmsSession;
import com.zalrebex.zangi.core.util.AppConstants;

public class ConversationSettingsFragment extends ZangiBaseFragment {

    private static final String FRAGMENT_TAG = ConversationSettingsFragment.class.getCanonicalName();

    private RelativeLayout backgroundLayout;

    /**
     * Session being edited; filled in onResume and passed on to the background chooser.
     */
    SmsSession conversationSettings;
    private int settingsMode = 1;
    public ConversationSettingsFragment() {
        setJid(FRAGMENT_TAG);
        setCurrentScreen(ScreenType.CHAT_SETTING_T);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.conversation_settings, container, false);
        backgroundLayout = (RelativeLayout) view.findViewById(R.id.background_layout);
        backgroundLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScreenChooseBackground.class);
                intent.putExtra(AppConstants.userIndividualBackgroundKey, "");
                // The session goes into the shared argument bundle, not into the intent. Only the
                // individual-background key travels as an intent extra.
                getActivityArgs2().putSerializable(AppConstants.chatSettingsAction, conversationSettings);
                startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = MainZangiActivity.getArguments();
        // A missing entry yields null, which is replaced by a fresh session. This keeps the click
        // handler from storing null.
        conversationSettings = (SmsSession) args.getSerializable(AppConstants.chatSettingsAction);
        if (conversationSettings == null) {
            conversationSettings = new SmsSession();
        }
    }
}
