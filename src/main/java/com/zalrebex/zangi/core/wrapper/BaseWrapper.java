package com.zalrebex.zangi.core.wrapper;

/**
 * Base of the native wrappers: the media wrappers and the per-call wrappers that carry a call id.
 */
public abstract class BaseWrapper {

    protected String callId;

    public String getCallId() {
        return callId;
    }
}
