package com.zalrebex.zangi.core.wrapper;

/**
 * Native video consumer: holds the callback that ZangiWrapper.setVideoHandler registers.
 */
public class ConsumerWrapper extends BaseWrapper {

    private ProxyVideoConsumerCallback callback;

    public void setCallback(ProxyVideoConsumerCallback callback) {
        this.callback = callback;
    }
}
