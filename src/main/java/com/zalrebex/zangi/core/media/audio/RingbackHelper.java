/*
 * Turns headset plug broadcasts into connect and disconnect callbacks, but only when the plugged
 * state actually changes. The base class's AudioEventListeners are told first, then the
 * AudioRouteListeners registered here. isHeadsetConnected reports the last state seen.
 */
package com.zalrebex.zangi.core.media.audio;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.core.media.routing.AudioRouteListener;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the wired headset (ACTION_HEADSET_PLUG) and tells its listeners and the registered call
 * sessions when it is plugged in or out.
 */
public class RingbackHelper extends AudioDeviceWatcher implements RingbackControl {
    private final CopyOnWriteArrayList<AudioRouteListener> routeListeners = new CopyOnWriteArrayList<AudioRouteListener>();
    /**
     * Starts false. The sticky headset broadcast delivered at registration therefore reports
     * connected only when a headset is in; an unplugged one is dropped as no change.
     */
    private volatile boolean headsetConnected;

    public RingbackHelper(Context context) {
        super(context, Intent.ACTION_HEADSET_PLUG);
    }

    @Override
    public boolean isHeadsetConnected() {
        return headsetConnected;
    }

    @Override
    public void addListener(AudioRouteListener listener) {
        routeListeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(AudioRouteListener listener) {
        routeListeners.remove(listener);
    }

    @Override
    protected void onBroadcast(Intent intent) {
        // A missing state extra counts as unplugged; only 1 means plugged.
        boolean connected = intent.getIntExtra("state", 0) == 1;
        if (connected == headsetConnected) {
            return;
        }
        // Set before notifying, so a listener that calls isHeadsetConnected sees the new value.
        headsetConnected = connected;
        for (AudioEventListener l : listeners) {
            if (connected) {
                l.onHeadsetConnected();
            } else {
                l.onHeadsetDisconnected();
            }
        }
        for (AudioRouteListener l : routeListeners) {
            if (connected) {
                l.onHeadsetConnected2();
            } else {
                l.onHeadsetDisconnected2();
            }
        }
    }
}
