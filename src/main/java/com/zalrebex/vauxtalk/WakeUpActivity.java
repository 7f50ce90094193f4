/*
 * Wakes the device by showing a window that turns the screen on over the lock screen, then closes
 * it after 5000 ms or at its first touch. sInstance is set on create and cleared on destroy, so
 * other code can tell whether one is alive. The close timer is cancelled on destroy.
 */
package com.zalrebex.vauxtalk;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalrebex.zangi.core.util.NamedTimer;

import java.util.TimerTask;

public class WakeUpActivity extends Activity {
	public static WakeUpActivity sInstance = null;
	public static String TAG = WakeUpActivity.class.getSimpleName();
	private NamedTimer mCloseTimer;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		// FLAG_NOT_TOUCHABLE and FLAG_NOT_FOCUSABLE pass touches and key input through to the
		// windows behind this one, while the other flags wake and unlock the screen and keep it
		// on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		TimerTask task = new TimerTask() {
			public void run() {
				// The TimerTask runs on the timer's own thread, so finish() is called from that
				// thread, not the main thread.
				finish();
			}
		};

		NamedTimer timer = new NamedTimer("WakeUpActivity close timer");
		mCloseTimer = timer;
		timer.schedule(task, 5000);
	}

	protected void onDestroy() {
		sInstance = null;
		if (mCloseTimer != null) {
			// Cancelling stops the pending task from calling finish() after the activity is
			// destroyed.
			mCloseTimer.cancel();
			mCloseTimer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The first touch event delivered to the activity closes it before the 5000 ms timer
		// fires.
		finish();
		return super.onTouchEvent(event);
	}
}
