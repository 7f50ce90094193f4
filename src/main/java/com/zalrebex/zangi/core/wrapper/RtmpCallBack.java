package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

/**
 * Receives the native engine's signalling events (ZangiWrapper.eventHandler).
 */
public interface RtmpCallBack {
    int onRtmpEvent(RtmpEvent rtmpEvent);
}
