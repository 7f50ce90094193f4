/*
 * On each SMS_RECEIVED broadcast it turns every PDU into a message, and for each message with a
 * body it sends a broadcast restricted to this package carrying the full text. If the body also
 * contains "vauxtalk" in any letter case and a standalone four-digit number, it first sends a
 * second package-restricted broadcast with that number as the PIN.
 */
package com.zalrebex.vauxtalk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalrebex.zangi.core.util.AppConstants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsListener extends BroadcastReceiver {
	
	private SharedPreferences preferences;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			
			Bundle bundle = intent.getExtras(); 
			if (bundle != null) {
				try {
					// A missing "pdus" entry, or one of the wrong type, throws. The catch below
					// absorbs it, so nothing is sent.
					Object [] pdus = (Object[]) bundle.get("pdus");
					SmsMessage[] messages = new SmsMessage[pdus.length];
					for (int i = 0; i < messages.length; i++) {
						messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
						String sender = messages[i].getOriginatingAddress();
						String message = messages[i].getMessageBody();
						// toLowerCase uses the default locale, so the keyword test is
						// case-insensitive for ASCII text.
						if (message != null && message.toLowerCase().contains("vauxtalk")) {
							// Extract the 4-digit PIN from the verification SMS
							Pattern pattern = Pattern.compile("\\b\\d{4}\\b");
							Matcher matcher = pattern.matcher(message);
							if (matcher.find()) {
								int start = matcher.start();
								// The substring from start to start + 4 is exactly the four digits
								// the matcher found.
								String pin = message.substring(start, start + 4);
								Intent pinIntent = new Intent("com.zalrebex.vauxtalk.pin_from_sms_receiver");
								// setPackage limits delivery to receivers in this app.
								pinIntent.setPackage(context.getPackageName());
								pinIntent.putExtra(AppConstants.pinCodeFromSmsAction, pin);
								context.sendBroadcast(pinIntent);
							}
						} 
						// The generic text broadcast goes out for every non-null body, including
						// verification messages, after any PIN broadcast.
						if (message != null) {
							Intent smsIntent = new Intent("com.zalrebex.vauxtalk.generic_sms_receiver");
							smsIntent.setPackage(context.getPackageName());
							smsIntent.putExtra("com.zalrebex.vauxtalk.generic_sms_text", message);
							context.sendBroadcast(smsIntent);
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}
}
