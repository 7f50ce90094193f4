package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.AbstractCall;

/**
 * Runs call actions without blocking the caller. Each method reads the call id on the calling
 * thread, starts a named thread that calls the matching ZangiWrapper helper, and returns true at
 * once, so the result only says the thread was started. accept and reject share the silentMode
 * flag and read it when their thread runs.
 */
public class AsyncCallWrapper extends BaseWrapper {

    private Boolean silentMode = false;


    public boolean hangup(final AbstractCall.CallState prevstate) {
        final String callId = getCallId();
        Thread thread = new Thread("hangup Thread") {
            @Override
            public void run() {
                // hangupCall_ posts a CLOSED event, then hangs up natively unless prevstate is
                // NONE.
                ZangiWrapper.hangupCall_(callId, prevstate);
            }
        };
        thread.start();
        return true;
    }

    public void setSilentMode(boolean isIncoming) {
        synchronized (silentMode) {
            silentMode = isIncoming;
        }
    }

    public boolean hangupFake(final AbstractCall.CallState prevstate) {
        final String callId = getCallId();
        Thread thread = new Thread("hangupFakeCall Thread") {
            @Override
            public void run() {
                // Only a CLOSED event is posted; nothing native runs.
                ZangiWrapper.hangupFakeCall(callId, prevstate);
            }
        };
        thread.start();
        return true;
    }

    public boolean accept(final String numberTo, final String displayName, final String sipDomain) {
        final String callId = getCallId();
        Thread thread = new Thread("accept Thread") {
            @Override
            public void run() {
                // silentMode is read here, when the thread runs. When it is true, the native
                // accept is skipped but the ACCEPTED event is still posted.
                ZangiWrapper.acceptCall_(numberTo, displayName, callId, sipDomain, silentMode);
            }
        };
        thread.start();
        return true;
    }

    public boolean hangupAnswering(final AbstractCall.CallState prevstate) {
        final String callId = getCallId();
        Thread thread = new Thread("hangupAnsweringCall Thread") {
            @Override
            public void run() {
                // The native hangup runs first, unless prevstate is NONE, and the CLOSE_ANSWERING
                // event follows.
                ZangiWrapper.hangupAnsweringCall(callId, prevstate);
            }
        };
        thread.start();
        return true;
    }

    public boolean reject() {
        final String callId = getCallId();
        Thread thread = new Thread("reject Thread") {
            @Override
            public void run() {
                // When silentMode is true, only the CANCELED event is posted; otherwise the native
                // decline runs on yet another thread.
                ZangiWrapper.declineCall_(callId, silentMode);
            }
        };

        thread.start();
        return true;
    }

    public boolean hangupWithResult(final AbstractCall.CallState prevstate) {
        final String callId = getCallId();
        Thread thread = new Thread("hangupCallResult Thread") {
            @Override
            public void run() {
                ZangiWrapper.hangupCallResult(callId, prevstate);
            }
        };
        thread.start();
        return true;
    }

    public boolean isSilentMode() {
        synchronized (silentMode) {
            return silentMode;
        }
    }

    public boolean close() {
        final String callId = getCallId();
        Thread thread = new Thread("closeCall Thread") {
            @Override
            public void run() {
                // Unlike the hangup variants, this posts no event.
                ZangiWrapper.closeCall(callId);
            }
        };
        thread.start();
        return true;
    }
}
