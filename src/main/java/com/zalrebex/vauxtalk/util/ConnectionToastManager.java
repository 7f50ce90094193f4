/*
 * Keeps a custom "connecting" toast on screen while a connection attempt runs, driven by
 * broadcasts. The single instance is built when the class is first used, and it registers two
 * receivers on the application context. Toast events open or close the toast, and a
 * REGISTRATION_OK registration event closes it. Both paths end in setConnectingToastVisible, which
 * shares the static toast and timer. A CountDownTimer shows the toast again every 100 ms until it
 * is closed or two hours pass, and its onFinish is the only place that cancels and drops the
 * toast.
 */
package com.zalrebex.vauxtalk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.vauxtalk.ZangiMainApplication;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.events.ZangiToastEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.util.Logger;

public class ConnectionToastManager {
    private RegistrationEventReceiver registrationReceiver;
	private ToastEventReceiver toastReceiver;

	/**
	 * Non-null while the re-show timer runs. Together with toast, it decides whether a new toast
	 * has to be built.
	 */
	private static CountDownTimer timer = null;

	private static String logTag = ConnectionToastManager.class.getCanonicalName();

    /**
     * Created eagerly, so any first use of the class, even a static call to
     * setConnectingToastVisible, registers both receivers.
     */
    private static final ConnectionToastManager INSTANCE = new ConnectionToastManager();

    public static ConnectionToastManager getInstance() {
    	return INSTANCE;
    }

    private ConnectionToastManager() {
        registrationReceiver = new RegistrationEventReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED");
        ZangiMainApplication.getContext().registerReceiver(registrationReceiver, intentFilter);
        
        toastReceiver = new ToastEventReceiver();
        IntentFilter toastIntentFilter = new IntentFilter();
        toastIntentFilter.addAction(ZangiToastEventArgs.ACTION_TOAST_EVENT);
        ZangiMainApplication.getContext().registerReceiver(toastReceiver, toastIntentFilter);
    }

    private static Toast toast;

	/**
	 * Showing builds the toast only when neither a toast nor a timer exists, then always starts a
	 * fresh two-hour timer, so a second show call just extends the window. Hiding with no timer
	 * changes nothing.
	 */
	public static void setConnectingToastVisible(boolean visible) {
        Context applicationContext = ZangiMainApplication.getContext();

    	if (visible && toast == null & timer == null) {
        	View layout = LayoutInflater.from(applicationContext).inflate(R.layout.toast_layout, null);

        	TextView textView = (TextView) layout.findViewById(R.id.toast_layout_text);

        	textView.setText(R.string.connecting);

    		// The text passed here is replaced by setView below, so the inflated layout carries
    		// the visible text.
    		toast = Toast.makeText(ZangiMainApplication.getContext(), R.string.connecting, Toast.LENGTH_SHORT);

        	toast.setView(layout);
    		toast.setGravity(Gravity.BOTTOM , 0, AppUtils.dpToPxSystem(80));

        	toast.show();
    	}

    	if (visible) {
    		if (timer != null) {
    			timer.cancel();
    		}
    		// keeps re-showing the toast for up to two hours
    		timer = new CountDownTimer(2 * 60 * 60 * 1000, 100) {
				public void onTick(long millisUntilFinished) {
					if (toast != null) {
						toast.show();
					}
				}
				public void onFinish() {
					if (toast != null) {
						toast.cancel();
						toast = null;
					}
					// A replaced timer is cancelled and never finishes on its own, but this check
					// keeps an old instance from clearing a newer timer's reference.
					if (timer == this) {
						timer = null;
					}
				}
			}.start();
    	} else {
    		if (timer != null) {
				timer.cancel();
				// CountDownTimer.cancel does not call onFinish, so the cleanup is run here by
				// hand. Without it, the toast would stay on screen and non-null.
				timer.onFinish();
    			timer = null;
    		}
    	}
    }

	private static final class ToastEventReceiver extends BroadcastReceiver {
            public ToastEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ZangiToastEventArgs.ACTION_TOAST_EVENT.equals(action)) {
                // A missing extra is logged and ignored, and any event type other than open or
                // close is ignored.
                ZangiToastEventArgs eventArgs = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_KEY2);
                
                Logger.error(logTag, "event args");
                if (eventArgs == null) {
                    Logger.error(logTag, "Invalid event args");
                    return;
                }

                switch (eventArgs.getEventType()) {
                case OPEN_CONNECTING_TOAST:
                    setConnectingToastVisible(true);
                    break;
                case CLOSE_CONNECTING_TOAST:
                    setConnectingToastVisible(false);
                    break;
                default:
                    break;
                }
            }
        }
    }

	private static final class RegistrationEventReceiver extends BroadcastReceiver {
            public RegistrationEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalrebex.vauxtalk.ACTION_REGISTRATION_CHANGED".equals(action)) {
                ZangiRegistrationEventArgs eventArgs = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_KEY2);
                
                Logger.error(logTag, "event args");
                if (eventArgs == null) {
                    Logger.error(logTag, "Invalid event args");
                    return;
                }

                switch (eventArgs.getEventType()) {
                // Only a successful registration hides the toast. Other registration events leave
                // it up until a close event arrives or the two-hour timer ends.
                case REGISTRATION_OK:
                    setConnectingToastVisible(false);
                    break;
                default:
                    break;
                }
            }
        }
    }
}
