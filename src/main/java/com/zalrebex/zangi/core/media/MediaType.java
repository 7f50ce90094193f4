package com.zalrebex.zangi.core.media;

/**
 * Media of a call session.
 */
public enum MediaType {
    Audio, Video, AudioVideo;

    /**
     * True for a call medium (audio, video or both).
     */
    public static boolean isValidType(MediaType type) {
        return type == Audio || type == Video || type == AudioVideo;
    }
}
