package com.zalrebex.zangi.core.media.audio;

/**
 * Headset and Bluetooth SCO events from RingbackHelper and RingtoneHelper.
 */
public interface AudioEventListener {
    void onHeadsetConnected();

    void onHeadsetDisconnected();

    void onScoAudioConnected();

    void onScoAudioDisconnected();
}
