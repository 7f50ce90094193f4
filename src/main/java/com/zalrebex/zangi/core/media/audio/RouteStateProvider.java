package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.media.routing.AudioRouteSwitcher;

/**
 * Where call audio goes; tells the registered switchers at each change.
 */
public interface RouteStateProvider {
    void setHeadsetRoute();

    void setSpeakerRoute();

    void setBluetoothRoute();

    void addListener(AudioRouteSwitcher listener);

    void removeListener(AudioRouteSwitcher listener);
}
