package com.zalrebex.zangi.core.wrapper;

/**
 * Captured call audio: hands 16-bit mono PCM to the native engine.
 */
public class AudioControllerWrapper extends BaseWrapper {

    public int getSampleRate() {
        return ZangiWrapper.getAudioRate();
    }

    public void write(byte[] buffer, int len) {
        ZangiWrapper.sendAudio(buffer, len);
    }
}
