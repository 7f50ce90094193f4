/*
 * Registers one broadcast receiver for a fixed action while started and passes each broadcast to
 * the subclass's onBroadcast, which notifies the listener list kept here. The null check on the
 * receiver field makes repeated start or stop calls harmless.
 */
package com.zalrebex.zangi.core.media.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the audio device watchers: registers a receiver for one broadcast between start() and
 * stop() and keeps the listeners to tell.
 */
abstract class AudioDeviceWatcher implements RingtoneControl {
    /**
     * Copy-on-write, so onBroadcast can iterate while listeners are added or removed on other
     * threads. addIfAbsent stops a listener from being told twice.
     */
    protected final CopyOnWriteArrayList<AudioEventListener> listeners = new CopyOnWriteArrayList<AudioEventListener>();
    private final Context context;
    private final String action;
    private BroadcastReceiver receiver;

    AudioDeviceWatcher(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    protected abstract void onBroadcast(Intent intent);

    @Override
    public void addListener(AudioEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(AudioEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void start() {
        // Only one receiver is registered at a time; without this check a second start would
        // register a duplicate.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    onBroadcast(intent);
                }
            };
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Override
    public synchronized void stop() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so a
        // stop without a start must do nothing.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
