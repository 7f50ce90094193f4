package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.MessageEvent;

/**
 * Receives the native engine's chat events (ZangiWrapper.chatHandler).
 */
public interface MessageCallBack {
    void onEvent(MessageEvent msgEvent);
}
