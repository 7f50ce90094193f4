/*
 * Fans out route changes. Each set method stores no route and only calls the matching routed-to
 * callback on every registered switcher, in registration order.
 */
package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.media.routing.AudioRouteSwitcher;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The call audio route as CallAudioManager switches it; each change is told to the call sessions
 * registered as switchers.
 */
public class AudioRouteState implements RouteStateProvider {
    /**
     * Copy-on-write, so a switcher may remove itself from inside a callback without breaking the
     * loop. addIfAbsent prevents duplicate callbacks.
     */
    private final CopyOnWriteArrayList<AudioRouteSwitcher> listeners = new CopyOnWriteArrayList<AudioRouteSwitcher>();

    @Override
    public void setHeadsetRoute() {
        // A switcher added while this loop runs is not called until the next change.
        for (AudioRouteSwitcher l : listeners) {
            l.audioRoutedToHeadset2();
        }
    }

    @Override
    public void setSpeakerRoute() {
        for (AudioRouteSwitcher l : listeners) {
            l.audioRoutedToSpeakerPhone2();
        }
    }

    @Override
    public void setBluetoothRoute() {
        for (AudioRouteSwitcher l : listeners) {
            l.audioRoutedToBluetooth2();
        }
    }

    @Override
    public void addListener(AudioRouteSwitcher listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(AudioRouteSwitcher listener) {
        listeners.remove(listener);
    }
}
