package com.zalrebex.zangi.core.service;

/**
 * Audio control for a call: start and stop, speaker and mute, and timing through start time and
 * duration.
 */
public interface AudioService extends ServiceState {

    void start();

    void setSpeakerphone(boolean isOn);

    void stop();

    void setMicrophoneMuted(boolean muted);

    boolean isMuted();

    boolean isSpeakerOn();

    boolean isConnected();

    long getDuration();

    long getStartTime();

    void reset();

}
