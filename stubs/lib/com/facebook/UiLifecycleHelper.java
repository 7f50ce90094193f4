// Stand-in for the Facebook SDK 3.x UiLifecycleHelper, which no registry serves: it only tracks a
// pending share dialog call and reports it failed when a result comes back (nothing is shared here).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
    }

    /** Nothing to restore: no session or dialog state survives here. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** Nothing to save: no session or dialog state survives here. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        pendingCall = null;
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
        if (pendingCall != null) {
            FacebookDialog.PendingCall call = pendingCall;
            pendingCall = null;
            callback.onError(call, new FacebookException("Facebook sharing is not available"), null);
        }
    }
}
