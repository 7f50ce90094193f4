package com.zalrebex.zangi.core.service;

/**
 * The app's short sounds: the ringback tone (start/stop), DTMF tones, the vibration that follows
 * the ringer mode, and the sms and keypad sounds.
 */
public interface PlaybackService extends ServiceState {

    public void setVolume(int volume);

    void updateRingerMode();

    void start();

    void setProgress(int duration);

    void setSoundResource(int resourceId);

    void setSmsSound(int resourceId);

    void stop();

    void playDtmfTone(int toneId);

    void playIncomingSound();

    void playSound();
}
