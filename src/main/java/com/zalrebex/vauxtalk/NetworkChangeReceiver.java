/*
 * On every broadcast it receives, whatever the intent holds, it waits 2000 ms through a Handler
 * and then sends two fixed broadcast actions, logging once both are sent.
 */
package com.zalrebex.vauxtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.util.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
				context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
				Logger.debug(TAG, "GCM HeartBeat sent");
			}
		}, 2000);
	}
}
