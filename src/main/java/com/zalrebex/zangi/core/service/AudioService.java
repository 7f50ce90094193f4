package com.zalrebex.zangi.core.service;

/**
 * Signalling: the connection and registration to the server (isAvailable starts it, isEnabled
 * stops it), background mode, and the 7 s check phase after a start or a return to foreground.
 */
public interface AudioService extends ServiceState {

    void networkChange();

    void onBackgroundChanged(boolean background);

    void register();

    void setBackground(boolean background);

    boolean isRegistered();

    boolean isOnline();

    boolean isFirstCheckPhaseEnabled();

    long getFirstCheckPhaseActualDuration();

    long getSecondCheckPhaseActualDuration();

    void onAlarmWakeUp();

    boolean isStarted();
}
