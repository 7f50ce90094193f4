package com.zalrebex.zangi.core.media.routing;

/**
 * Told where call audio has just been routed (see media.audio.AudioRouteState).
 */
public interface AudioRouteSwitcher {
    void audioRoutedToBluetooth2();

    void audioRoutedToHeadset2();

    void audioRoutedToSpeakerPhone2();
}
