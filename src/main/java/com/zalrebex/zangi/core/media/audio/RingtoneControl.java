package com.zalrebex.zangi.core.media.audio;

/**
 * A watcher of audio device broadcasts that tells its AudioEventListeners.
 */
public interface RingtoneControl {
    void addListener(AudioEventListener listener);

    void removeListener(AudioEventListener listener);

    void start();

    void stop();
}
