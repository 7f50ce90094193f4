/*
 * Per-call wrapper that owns the call id: a fresh random UUID for a new call, or the supplied id
 * for an existing one. It adds synchronous actions on top of the asynchronous ones it inherits,
 * and these return true only when the native result is 0. The callOut flag, set before dialing,
 * picks which outgoing helper audioCall and videoCall use.
 */
package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.signal.AbstractCall;

import java.util.UUID;

public class CallWrapper extends AsyncCallWrapper {

    private boolean callOut = false;

    public CallWrapper() {
        callId = UUID.randomUUID().toString();
    }

    public CallWrapper(String callId) {
        this.callId = callId;
    }

    public void setCallOut(boolean callOut) {
        this.callOut = callOut;
    }

    public boolean hold() {
        // hold and unhold share holdCall_ and differ only in the flag.
        return ZangiWrapper.holdCall_(getCallId(), true) == 0;
    }

    public boolean unhold() {
        return ZangiWrapper.holdCall_(getCallId(), false) == 0;
    }

    public boolean fail(AbstractCall.CallState prevstate, boolean isRemote) {
        return ZangiWrapper.failCall(prevstate, isRemote, getCallId()) == 0;
    }

    public boolean sendDtmf(String dtmf) {
        return ZangiWrapper.sendDtmf(getCallId(), dtmf) == 0;
    }

    public boolean fakeCall(final String recipient, String callType, int iterVideo, int jitterbufferTerm) {
        // callFake only posts an outgoing-call event; no native call is placed.
        return ZangiWrapper.callFake(recipient, "audio", "gsm", 2, getCallId(), iterVideo, jitterbufferTerm) == 0;
    }

    public boolean trying(String external, String sipUserNa, String sip) {
        // trying_ adds a fixed request id before the native call.
        return ZangiWrapper.trying_(external, sipUserNa, sip, getCallId()) == 0;
    }

    public boolean audioCall(String displayName, String sipDomain, String callerNum, String externalPhone, int jitterbufferTerm) {
        // callOut chooses callVoip_, which takes no caller number. sipDomain fills the helper's
        // aeskey slot.
        if (callOut) {
            return ZangiWrapper.callVoip_(displayName, "audio", sipDomain, 2, getCallId(), externalPhone, jitterbufferTerm) == 0;
        } else {
            return ZangiWrapper.call_(displayName, "audio", sipDomain, callerNum, 2, getCallId(), externalPhone, jitterbufferTerm) == 0;
        }
    }

    public boolean videoCall(String displayName, String sipDomain, String callerNum, String externalPhone, int iterVideo) {
        // In both branches, iterVideo fills the helper's last slot, audioTerm.
        if (callOut) {
            return ZangiWrapper.callVoip_(displayName, "audio", sipDomain, 2, getCallId(), externalPhone, iterVideo) == 0;
        } else {
            return ZangiWrapper.call_(displayName, "video", sipDomain, callerNum, 2, getCallId(), externalPhone, iterVideo) == 0;
        }
    }

    public boolean isCallOut() {
        return callOut;

    }
}
