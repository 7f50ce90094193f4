/*
 * Declares the call-audio operations, plus accessors for the ringtone, ringback and route-state
 * helpers.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.media.audio.RingbackControl;
import com.zalrebex.zangi.core.media.audio.RingtoneControl;
import com.zalrebex.zangi.core.media.audio.RouteStateProvider;
import com.zalrebex.zangi.core.audio.AudioRoute;

/**
 * Call audio: the audio route (incoming, outgoing, ended; speaker, phone, bluetooth), the GSM
 * call interruption, and the ringtone, busy, hold and call-drop sounds.
 */
public interface CallService extends ServiceState {

    void prepareRinging();

    /**
     * Pairs with isInGsmCall, which reports the value set here.
     */
    void setInGsmCall(boolean inGsmCall);

    /**
     * The setters take int resource ids. The matching play methods use whatever sound was set
     * last.
     */
    void setRingtone(int resId);

    void startCallTone();

    void setInCallRingtone(int resId);

    void setCallDropSound(int resId);

    void setHoldSound(int resId);

    void release();

    void playBusyTone();

    void stopCallTone();

    void playRingtone();

    void stopRinging();

    boolean isRingtonePlaying();

    void playCallDropSound();

    void playHoldSound();

    void stopHoldSound();

    /**
     * The three route methods pair with the isSpeakerRoute, isBluetoothRoute and getRoutingType
     * queries below.
     */
    void routeToSpeaker();

    void routeToPhone();

    void routeToBluetooth();

    RingtoneControl getRingtoneControl();

    RingbackControl getHeadsetRouteSwitcher();

    RouteStateProvider getAudioRouteSwitcher();

    boolean isBluetoothRoute();

    boolean isAudioGoesByHeadset();

    boolean isSpeakerRoute();

    AudioRoute getRoutingType();

    boolean isInGsmCall();

    boolean isAudioRouted();
}
