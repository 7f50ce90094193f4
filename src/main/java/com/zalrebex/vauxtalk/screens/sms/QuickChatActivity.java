package com.zalrebex.vauxtalk.screens.sms;

import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.vauxtalk.AbstractZangiActivity;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;

/**
 * The quick reply popup NativeService opens for an incoming message while the app is in the
 * background. It hosts QuickChatFragment; a further message of the same sender arrives through
 * onNewIntent. makeCall(String) is the inherited one.
 */
public class QuickChatActivity extends AbstractZangiActivity {

    private QuickChatFragment quickChatFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quickChatFragment = new QuickChatFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, quickChatFragment).commit();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ZangiMessage message = getStorageService().getMessageById(intent.getStringExtra("com.zalrebex.vauxtalk.QUICK_SMS_VALUE"));
        if (message != null && quickChatFragment.getView() != null) {
            quickChatFragment.showMessage(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The popup no longer holds a sender, so the next message of anyone may open it again.
        getConfigurationService().putString(AppConstants.currentJidFromQuickChatKey, "");
    }
}
