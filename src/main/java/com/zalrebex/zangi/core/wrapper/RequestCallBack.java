package com.zalrebex.zangi.core.wrapper;

/**
 * Receives the answer to an HTTP request sent through the native engine
 * (ZangiWrapper.serviceHandler).
 */
public interface RequestCallBack {
    void onResponse(String requestId, String responseString);
}
