/*
 * Schedules repeating wake-up alarms that fire this receiver, which then starts SchedulingService
 * under a wake lock. Background mode repeats every 10 minutes through setInexactRepeating,
 * foreground mode every minute through setRepeating. The public setters pick a variant by SDK
 * level and record the mode in a static flag. On SDK above 19 each firing re-arms the alarm for
 * the recorded mode, while on 19 and below the repeating alarm is left to fire by itself.
 */
package com.zalrebex.vauxtalk.alarm;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zalrebex.zangi.core.util.Logger;

import java.util.Calendar;

public class AlarmReceiver extends WakefulBroadcastReceiver {

	public static final String TAG = AlarmReceiver.class.getCanonicalName();
	/**
	 * 600000 ms is ten minutes; FOREGROUND_TIMEOUT is one minute and DELTA_TIMEOUT five seconds.
	 */
	public static final long BACKGROUND_TIMEOUT = 600000;
	public static final long FOREGROUND_TIMEOUT = 60000;
	private static final long DELTA_TIMEOUT = 5000;
	/**
	 * Static so it outlives receiver instances, as the system creates a new one per broadcast;
	 * onReceive reads it to choose which mode to re-arm.
	 */
	private static boolean bgMode = true;

	/**
	 * Instance fields, so the cancel methods act only on alarms set through this same object.
	 */
	private AlarmManager alarmMgr;
	private PendingIntent alarmIntentBackground;
	private PendingIntent alarmIntentForeground;	 

	public AlarmReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent)  {

		Logger.d(TAG, "onReceive()");
		Intent service = new Intent(context, SchedulingService.class);

		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, service);
		// Re-arming passes the full interval as the delay, e.g. a background alarm firing now is
		// next due 600000 ms later; the public setters use the 5 s delta for the first firing
		// instead.
		if (android.os.Build.VERSION.SDK_INT > 19) {
			if (bgMode) {
				setAlarmIntentBackgroundLollipop(context, BACKGROUND_TIMEOUT);
			} else {
				setAlarmIntentForegroundLollipop(context, FOREGROUND_TIMEOUT);
			}
		}
	}

	private void setAlarmIntentBackgroundKitkat(Context context) {

		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent fgIntent = new Intent(context, AlarmReceiver.class);
		fgIntent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, true);
		bgMode = true;
		alarmIntentBackground = PendingIntent.getBroadcast(context, 0, fgIntent, 0);

		Calendar calendar = Calendar.getInstance();

		// First trigger one second from now, then about every BACKGROUND_TIMEOUT.
		calendar.add(Calendar.SECOND, 1);
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), BACKGROUND_TIMEOUT, alarmIntentBackground);
	}

	@TargetApi (Build.VERSION_CODES.KITKAT)
	private void setAlarmIntentBackgroundLollipop(Context context, long delta) {

		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent fgIntent = new Intent(context, AlarmReceiver.class);
		fgIntent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, true);
		bgMode = true;
		alarmIntentBackground = PendingIntent.getBroadcast(context, 0, fgIntent, 0);

		Calendar calendar = Calendar.getInstance();

		// First trigger at now plus delta.
		alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delta, BACKGROUND_TIMEOUT, alarmIntentBackground);
	}

	private void setAlarmIntentForegroundKitkat(Context context) {

		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent fgIntent = new Intent(context, AlarmReceiver.class);
		fgIntent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, false);
		bgMode = false;
		alarmIntentForeground = PendingIntent.getBroadcast(context, 0, fgIntent, 0);

		Calendar calendar = Calendar.getInstance();

		calendar.add(Calendar.SECOND, 1);

		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), FOREGROUND_TIMEOUT, alarmIntentForeground);
	}

	@TargetApi (Build.VERSION_CODES.KITKAT)
	private void setAlarmIntentForegroundLollipop(Context context, long delta) {

		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent fgIntent = new Intent(context, AlarmReceiver.class);
		fgIntent.putExtra(SchedulingService.BOOL_BACKGROUND_MODE, false);
		bgMode = false;
		alarmIntentForeground = PendingIntent.getBroadcast(context, 0, fgIntent, 0);

		Calendar calendar = Calendar.getInstance();

		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() + delta, FOREGROUND_TIMEOUT, alarmIntentForeground);
	}

	public void setAlarmIntentBackground(Context context) {

		Logger.d(TAG, "setAlarmIntentBackground()");
		// SDK 19 and below use the one-second start; newer levels start after DELTA_TIMEOUT.
		if (android.os.Build.VERSION.SDK_INT <= 19) {
			setAlarmIntentBackgroundKitkat(context);
		} else {
			setAlarmIntentBackgroundLollipop(context, DELTA_TIMEOUT);
		}
	}

	public void setAlarmIntentForeground(Context context) {

		Logger.d(TAG, "setAlarmIntentForeground()");
		if (android.os.Build.VERSION.SDK_INT <= 19) {
			setAlarmIntentForegroundKitkat(context);
		} else {
			setAlarmIntentForegroundLollipop(context, DELTA_TIMEOUT);
		}
	}

	public void cancelAlarmBackground(Context context) {

		Logger.d(TAG, "cancelAlarmBackground()");
		// If the alarm has been set, cancel it.
		if (alarmMgr!= null && alarmIntentBackground != null) {
			alarmMgr.cancel(alarmIntentBackground);
		}
	}

	public void cancelAlarmForeground(Context context) {

		Logger.d(TAG, "cancelAlarmForeground()");
		// If the alarm has been set, cancel it.
		if (alarmMgr!= null && alarmIntentForeground != null) {
			alarmMgr.cancel(alarmIntentForeground);
		}
	}
}
