package com.zalrebex.zangi.core.media.routing;

/**
 * Told when a wired headset is plugged in or out (see media.audio.RingbackHelper).
 */
public interface AudioRouteListener {
    void onHeadsetConnected2();

    void onHeadsetDisconnected2();
}
