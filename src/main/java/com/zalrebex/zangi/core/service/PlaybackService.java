package com.zalrebex.zangi.core.service;

/**
 * Playback control: volume, speed, position and buffering, with pause, resume, stop, reset and
 * release.
 */
public interface PlaybackService extends ServiceState {

    public void setVolume(int volume);

    void pause();

    void resume();

    void setProgress(int duration);

    void setBufferSize(int bufferSize);

    void setPosition(int position);

    void stopPlayback();

    void setSpeed(int speed);

    void release();

    void resetPlayback();
}
