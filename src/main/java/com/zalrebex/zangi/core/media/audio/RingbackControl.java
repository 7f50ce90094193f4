package com.zalrebex.zangi.core.media.audio;

import com.zalrebex.zangi.core.media.routing.AudioRouteListener;

/**
 * The wired-headset watcher: also tells route listeners (call sessions) about the headset.
 */
public interface RingbackControl extends RingtoneControl {
    boolean isHeadsetConnected();

    void addListener(AudioRouteListener listener);

    void removeListener(AudioRouteListener listener);
}
