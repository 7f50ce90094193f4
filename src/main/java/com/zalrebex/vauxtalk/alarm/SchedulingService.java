package com.zalrebex.vauxtalk.alarm;

import android.app.IntentService;
import android.content.Intent;

import com.zalrebex.vauxtalk.NotificationController;
import com.zalrebex.zangi.core.util.Logger;

/**
 * The service which will be executed when the alarm is received.
 */
public class SchedulingService extends IntentService
{
   public static final String TAG = SchedulingService.class.getCanonicalName();
	/**
	 * Extra key set on the alarm broadcast intents to mark background or foreground mode.
	 */
	public static final String BOOL_BACKGROUND_MODE = "BGMODE";

   public SchedulingService() {
       super("SchedulingService");
   }

   /**
    * The IntentService calls this method from the default worker thread with
    * the intent that started the service. When this method returns, IntentService
    * stops the service, as appropriate.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
       // Runs on the worker thread. The receiver's wake lock is released only after this callback
       // returns, so the device stays awake during it.
       NotificationController.getInstance2().getSignallingService().onAlarmWakeUp();
       Logger.d(TAG, "ALARM WAKE UP onHandleIntent()");

       // Release the wake lock provided by the WakefulBroadcastReceiver.
       AlarmReceiver.completeWakefulIntent(intent);
   }
}
