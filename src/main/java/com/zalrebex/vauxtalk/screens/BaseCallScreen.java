/*
 * Base fragment for call screens that uses the proximity sensor to blank the call UI when
 * something is near and restore it when far. onCreate looks up the sensor, the window and the
 * content view, then starts listening. onResume and onPause register and unregister the listener,
 * and setProximityListening lets subclasses stop or resume listening. Each reading reaches
 * onSensorChanged, which edits the window's layout flags, the content view's visibility and the
 * system UI flags, then applies the layout. onCreate must run before any other method here,
 * because every one of them uses the fields it fills.
 */
package com.zalrebex.vauxtalk.screens;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zalrebex.vauxtalk.R;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.util.Logger;

public abstract class BaseCallScreen extends ZangiBaseFragment implements SensorEventListener {
    protected static final String LOG_TAG = BaseCallScreen.class.getCanonicalName();
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private SensorEvent lastSensorEvent;
    public static boolean proximityEnabled;
    private TelephonyManager telephonyManager;
    /**
     * The activity's root content container (android.R.id.content). It is hidden while the sensor
     * reads near and shown again when the reading is far or listening stops.
     */
    private View contentView;
    /**
     * Window captured in onCreate; onSensorChanged applies its attribute changes through this
     * reference.
     */
    private Window window;

    /**
     * Passing true stops sensor updates and puts the screen back into its visible, kept-on state,
     * so a call screen blanked by a near reading is restored. Passing false registers the listener
     * again at normal delay. The restore part is skipped when the fragment is detached.
     */
    public void setProximityListening(boolean status) {

        if (status) {
            sensorManager.unregisterListener(this);
            if (getActivity() != null) {
                Logger.d(LOG_TAG, "setKeepScreenOn in proximity base screen");
                WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                contentView.setKeepScreenOn(true);
                if (contentView.getKeepScreenOn()) {
                    contentView.setKeepScreenOn(true);
                    layout.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    contentView.setVisibility(View.VISIBLE);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if (Build.VERSION.SDK_INT > 14) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        } else {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Accuracy changes are ignored; only distance readings are used.
     */
    @Override
    public void onAccuracyChanged(Sensor arg0, int arg1) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Registration here means readings can arrive from creation on; onResume registers again
        // after each pause.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        window = getActivity().getWindow();
        contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);

    }

    @Override
    public void onDestroy() {

        // Stops the sensor first. Then, if the fragment is still attached, it leaves the content
        // visible with the fullscreen flag cleared, so the activity is not left blank after a near
        // reading.
        super.onDestroy();
        sensorManager.unregisterListener(this);
        if (getActivity() != null) {
            Logger.d(LOG_TAG, "setKeepScreenOn in proximity base screen on destroy");
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
            contentView.setKeepScreenOn(true);
            if (contentView.getKeepScreenOn()) {
                contentView.setKeepScreenOn(true);
                layout.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT > 14) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onPause() {
        contentView.setKeepScreenOn(true);
        // Unregistering while paused stops sensor delivery when the screen is not in front;
        // onResume registers again.
        sensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (getActivity() != null) {
            // Working copy of the window attributes. Both branches edit its flags, and the
            // setAttributes call at the end applies them.
            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();

            lastSensorEvent = event;
            // values[0] is the distance. Below the sensor's maximum range, capped at 5 cm as the
            // platform does, counts as near (screen off); anything else counts as far.
            boolean status = (event.values[0] >= Math.min(event.sensor.getMaximumRange(), 5f));
            // Example: a sensor with maximum range 8 gets a threshold of 5, so a reading of 0
            // takes the near branch and a reading of 8 takes the far one. A sensor whose maximum
            // range is 1 reports 1 when far, which meets its threshold of 1.
            if (status) {
                //turn on
                contentView.setKeepScreenOn(true);
                Logger.e("LlamadaActivity", "Encendemos pantalla");
                layout.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentView.setVisibility(View.VISIBLE);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // On API levels above 14, the decor view's system UI flags are reset to the stable
                // layout so the status and navigation bars come back.
                if (Build.VERSION.SDK_INT > 14) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                //turn off
                contentView.setKeepScreenOn(true);
                Logger.e("LlamadaActivity", "Apagamos pantalla");
                // Near: the window goes fullscreen, the content is made invisible and the bars are
                // hidden, so no part of the call UI shows.
                layout.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentView.setVisibility(View.INVISIBLE);
                contentView.setKeepScreenOn(true);
                if (Build.VERSION.SDK_INT > 14) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
                } else {
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                ((ZangiApplication) getActivity().getApplication()).setTheme(R.style.BlackTheme);

            }
            // Pushes the edited flags to the window; the FLAG_FULLSCREEN change made on the
            // attributes above takes effect through this call.
            window.setAttributes(layout);
        }
    }
}
