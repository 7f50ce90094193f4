/*
 * Starts NativeService on any broadcast it receives; the intent's action is not checked.
 */
package com.zalrebex.vauxtalk.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.vauxtalk.NativeService;

public class BootCompleteReceiver extends BroadcastReceiver {
    public BootCompleteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, NativeService.class));
    }
}
