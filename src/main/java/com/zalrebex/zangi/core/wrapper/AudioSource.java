package com.zalrebex.zangi.core.wrapper;

/**
 * Received call audio: 16-bit mono PCM pulled from the native engine.
 */
public class AudioSource extends BaseWrapper {

    /**
     * Fills buffer with up to len bytes; returns the byte count, or -987 when the call is
     * shutting down.
     */
    public int read(byte[] buffer, int len) {
        return ZangiWrapper.getAudio(buffer, len);
    }

    public int getSampleRate() {
        return ZangiWrapper.getAudioRate();
    }
}
