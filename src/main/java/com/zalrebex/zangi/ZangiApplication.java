/*
 * Keeps process-wide state in static fields set in onCreate: the application context, the
 * instance, and a foreground flag fed by the lifecycle tracker. onCreate also stores the created
 * engine in ServiceEngine.instance. Static helpers can then reach system services without a
 * context of their own, but those that use the context need onCreate to have run first. Device
 * facts come straight from Build.
 */
package com.zalrebex.zangi;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import com.zalrebex.zangi.core.audio.ConversationStore;
import com.zalrebex.zangi.core.service.ItemService;
import com.zalrebex.zangi.core.util.ActivityLifecycleTracker;
import com.zalrebex.zangi.core.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * The application base: keeps the context and instance, tracks whether any activity is started,
 * holds the wake locks and device facts the core asks for, and creates the engine in onCreate.
 */
public class ZangiApplication extends Application {
    private static final String TAG = ZangiApplication.class.getSimpleName();
    private static ZangiApplication instance;
    private static Context context;
    private static AudioManager audioManager;
    private static PowerManager.WakeLock powerLock;
    /**
     * Starts true, so the app counts as in the background until the tracker reports an activity in
     * the foreground. Being volatile, a change made on one thread is seen by readers on others.
     */
    private static volatile boolean appInBackground = true;
    private ItemService commonStorageService;

    public static Context getContext() {
        return context;
    }

    public static ZangiApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Set before the engine is built, so code that runs while it is built already finds
        // getContext and getInstance non-null.
        context = getApplicationContext();
        ActivityLifecycleTracker.install(this).addListener(new ActivityLifecycleTracker.ForegroundListener() {
            @Override
            public void onForeground() {
                appInBackground = false;
            }

            @Override
            public void onBackground() {
                appInBackground = true;
            }
        });
        ServiceEngine.instance = createEngine();
    }

    /**
     * Builds the engine that ServiceEngine.getInstance() returns. The app overrides it to build
     * its own engine subclass.
     */
    protected ServiceEngine createEngine() {
        return new ServiceEngine();
    }

    /**
     * The country and account store.
     */
    public synchronized ItemService getZangiCommonStorageService() {
        // Built on the first call and reused afterwards; synchronized so that concurrent first
        // calls still create only one store.
        if (commonStorageService == null) {
            commonStorageService = new ConversationStore();
        }
        return commonStorageService;
    }

    public static boolean isAppInBackground() {
        return appInBackground;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDeviceScreenOn() {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    public static synchronized AudioManager getAudioManager() {
        // Looked up once and cached; synchronized so that the cache is filled only once.
        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        return audioManager;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Samsung devices keep a playing AudioTrack on its old route, so it is rebuilt after a change.
     */
    public static boolean isAudioRecreateRequired() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getModelSDKString() {
        return Build.MODEL + "/" + Build.VERSION.SDK_INT;
    }

    public static String getDevice() {
        return Build.DEVICE;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Cores times the top clock in kHz (a quad-core 1.5 GHz gives 6000000); 1 GHz per core when
     * the clock can't be read.
     */
    public static int getComputingPower() {
        int khz = 1000000;
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            // The file holds one number in kHz. If the file is missing or its line is not a
            // number, the 1 GHz default stays.
            khz = Integer.parseInt(reader.readLine().trim());
            reader.close();
        } catch (Exception e) {
            Logger.w(TAG, "cpu frequency unknown");
        }
        // For example, 8 cores with the default clock give 8 × 1000000 = 8000000.
        return Runtime.getRuntime().availableProcessors() * khz;
    }

    /**
     * The partial wake lock held through a call or a push, until releasePowerLock.
     */
    public static synchronized void acquirePowerLock() {
        getPowerLock().acquire();
    }

    public static synchronized void acquirePowerLock(int ms) {
        // The lock is held for at most ms, unless releasePowerLock comes first or another acquire
        // follows.
        getPowerLock().acquire(ms);
    }

    public static synchronized void releasePowerLock() {
        // Skips a lock that was never created or is no longer held.
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
    }

    private static PowerManager.WakeLock getPowerLock() {
        // Created on the first acquire and reused, so the acquire and release methods act on the
        // same lock. It is reached only from synchronized methods, so only one lock is created.
        if (powerLock == null) {
            powerLock = newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "power");
        }
        return powerLock;
    }

    public static void acquirePartialWakeLock(int ms) {
        // Builds a new lock on each call and keeps it nowhere, so only its timeout ends it;
        // releasePowerLock does not affect it.
        newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "partial").acquire(ms);
    }

    public static void acquireFullWakeLock(int ms) {
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and the full lock
        // keeps it lit for ms.
        newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "full").acquire(ms);
    }

    private static PowerManager.WakeLock newWakeLock(int flags, String name) {
        PowerManager.WakeLock lock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(flags, TAG + ":" + name);
        // Not reference counted, so a single release or an elapsed timeout frees the lock, however
        // many times it was acquired.
        lock.setReferenceCounted(false);
        return lock;
    }
}
