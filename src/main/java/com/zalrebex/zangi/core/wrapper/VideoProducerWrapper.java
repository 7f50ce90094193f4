/*
 * Starts, stops and feeds the native engine's camera video session through static ZangiWrapper
 * calls.
 */
package com.zalrebex.zangi.core.wrapper;

/**
 * Camera video: hands preview frames to the native engine.
 */
public class VideoProducerWrapper extends BaseWrapper {

    public int start(int size, int fps) {
        // The session is set up with size and fps before startVideo, whose result is returned.
        ZangiWrapper.initVideoSession(size, fps);
        return ZangiWrapper.startVideo();
    }

    public int stop() {
        return ZangiWrapper.stopVideo();
    }

    public int push(byte[] frame, int width, int height, int degrees) {
        // The whole array length is passed as the frame size.
        return ZangiWrapper.sendVideo(frame, frame.length, width, height, degrees);
    }
}
