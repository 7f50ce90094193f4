/*
 * Logs every broadcast it receives. When the broadcast is an outgoing call, it also logs the
 * dialled number from the phone-number extra. It takes no other action on either kind of
 * broadcast.
 */
package com.zalrebex.vauxtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.util.Logger;

public class DialBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.e("DileBroadCastReceiver", "In onReceive()");
		 String action = intent.getAction();
	      if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
	      	Logger.e("DialBroadcast Receiver", "Number is: " + intent.getStringExtra("android.intent.extra.PHONE_NUMBER"));
	      }
	}

}
