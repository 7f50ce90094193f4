/*
 * Turns an incoming intent into a call or a hand-off to the main screens, then finishes. If a
 * callingAction extra is present, it may hide notifications, gives the number a leading "+" and
 * calls makeCall. Then, if the intent carries a data Uri, it reads an identity from it. When the
 * "continue" configuration flag is set, it opens HomeActivity on tab 1 and stores the identity.
 * Otherwise it starts MainZangiActivity.
 */
package com.zalrebex.vauxtalk.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.vauxtalk.MainZangiActivity;
import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

public class CallActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // finish() does not return, so after makeCall execution still falls through to the
            // data Uri check below.
            String callAction = extras.getString(AppConstants.callingAction);
            if (callAction != null) {
                if (getIntent().getBooleanExtra(AppConstants.hideMsgNotificationAction, false)) {
                    ((NotificationController)NotificationController.getInstance2()).hideNotification((callAction.startsWith("+") ? callAction.substring(1, callAction.length()) : callAction) + "@msg.chat.example");
                }
                if (getIntent().getBooleanExtra(AppConstants.hideMsgNotificationFromMissedAction, false)) {
                    ((NotificationController)NotificationController.getInstance2()).cancelRecentCallNotification();
                }
                // Example: "123" becomes "+123", while "+123" is left as is.
                if (!callAction.startsWith("+")) {
                    callAction = "+" + callAction;
                }
                makeCall(callAction);

                finish();
            }
        }

        final Uri data = intent.getData();

        if (data == null) {
            return;
        }

        String identity = data.toString();
        AvSession session = AvSession.getActiveSession();

        if (data.getScheme() != null && data.getScheme().equals("tel")) {
            // strip the "tel:" prefix and number formatting characters
            identity = data.getSchemeSpecificPart().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");

            Logger.debug("Call_Activity", identity);

            // Only the tel path checks for an active session. If a session exists, it shows an
            // alert and finishes instead of switching screens.
            if (getConfigurationService().getBoolean("continue", false)) {
                if (session != null) {
                    showCustomAlert(R.string.is_on_anoter_call);
                    finish();
                } else {
                    // Marks tab position 1 in the main activity's arguments, shows HomeActivity,
                    // then stores a flag and the identity under configuration keys.
                    MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 1);
                    getScreenService().showFragment(HomeActivity.class);
                    getConfigurationService().setBoolean("FROM_CALL_ACTIVITY", true);
                    getConfigurationService().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", identity);
                }
            } else {
                Intent intent1 = new Intent(CallActivity.this, MainZangiActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
            }
            finish();
        } else {
            // For a non-tel Uri the identity is the whole Uri string, and no active-session check
            // is made.
            if (getConfigurationService().getBoolean("continue", false)) {
                MainZangiActivity.getArguments().putInt("com.zalrebex.vauxtalk.CURRENT_TAB_POSITION", 1);
                getScreenService().showFragment(HomeActivity.class);
                getConfigurationService().setBoolean("FROM_CALL_ACTIVITY", true);
                getConfigurationService().setString("IDENTITI_CALL_NUMBER.com.beint.zangi.core.c.b", identity);
            } else {
                Intent intent1 = new Intent(CallActivity.this, MainZangiActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
            }
            finish();
        }
    }
}
