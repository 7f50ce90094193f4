package com.zalrebex.zangi.core.media.video;

/**
 * One decoded video frame in I420 layout (Y plane, then U and V at half width and height).
 */
public class VideoFrame {
    private final byte[] data;
    private final int width;
    private final int height;

    public VideoFrame(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
