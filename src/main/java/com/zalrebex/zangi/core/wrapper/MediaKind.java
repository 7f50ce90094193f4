package com.zalrebex.zangi.core.wrapper;

/**
 * Media of a call as the native engine names it.
 */
public enum MediaKind {
    rtmp_media_audio,
    rtmp_media_video,
    rtmp_media_audiovideo
}
