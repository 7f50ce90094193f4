/*
 * Tracks one call's lifecycle on top of Connection, including the remote party's identity, the
 * media session, the hold and video flags, and a CallState. setState is the one path that moves
 * the call forward. Each transition updates the incoming, outgoing and started flags and writes
 * the number, type and times into the recent-call record that the subclass supplies through
 * getRecentRecord. startTime uses the monotonic elapsed-realtime clock, while the recent record
 * gets wall-clock milliseconds. isActive derives liveness from the state alone.
 */
package com.zalrebex.zangi.core.signal;

import android.os.SystemClock;

import com.zalrebex.zangi.core.media.MediaType;
import com.zalrebex.zangi.core.model.CallRecord;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.recent.RecentCallType;

public abstract class AbstractCall extends Connection {
    /**
     * Set from SystemClock.elapsedRealtime() when the call enters IN_CALL, so a duration measured
     * against that same clock ignores wall-clock changes; it stays 0 until then unless
     * setStartTime is called directly.
     */
    private long startTime;

    protected MediaType mediaSession;
    protected CallState state = CallState.NONE;
    protected boolean videoEnabled;
    protected boolean locallyHeld;
    private boolean incoming;
    private boolean outgoing;
    private boolean callStarted;
    private String remoteId;
    private String remoteName;
    private String contactName;
    private boolean ended = false;
    private final CallRecord callRecord = new CallRecord();

    public long getStartTime() {
        return startTime;
    }

    public MediaType getMediaSession() {
        return mediaSession;
    }

    public CallState getState() {
        return state;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isLocallyHeld() {
        return locallyHeld;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Updates the call state and fills the recent call record accordingly.
     */
    public void setState(CallState connectionState) {
        // getRecentRecord() is used without a null check, so subclasses must always return a
        // record. The number is copied from remoteId on every transition, so setRemoteId should be
        // called before the first state change.
        this.state = connectionState;
        RecentCall recentCall = getRecentRecord();
        recentCall.setNumber(getRemoteId());

        switch (connectionState) {
            case INCOMING:
                incoming = true;
                break;
            // NONE and IN_PROGRESS both clear incoming and set the record to OUTGOING, so moving
            // to NONE after INCOMING also switches the record's type.
            case IN_PROGRESS:
            case NONE:
                incoming = false;
                outgoing = true;
                recentCall.setType(RecentCallType.OUTGOING);
                break;
            case IN_CALL:
                outgoing = false;
                callStarted = true;
                setStartTime(SystemClock.elapsedRealtime());
                recentCall.setTime(System.currentTimeMillis());
                recentCall.setType(incoming ? RecentCallType.INCOMING : RecentCallType.OUTGOING);
                break;
            // An answered call only gains an end time, and an unanswered incoming call becomes
            // MISSED. An unanswered outgoing call keeps its earlier type, e.g. OUTGOING after
            // IN_PROGRESS, or FAILED after REMOTE_RINGING.
            case TERMINATED:
                if (callStarted) {
                    recentCall.setEndTime(System.currentTimeMillis());
                } else if (incoming) {
                    recentCall.setType(RecentCallType.MISSED);
                }
                break;
            // ANSWERING, REMOTE_RINGING and EARLY_MEDIA land here and mark the record FAILED; a
            // later IN_CALL overwrites that with INCOMING or OUTGOING.
            default:
                recentCall.setType(RecentCallType.FAILED);
                break;
        }
    }

    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getContactName() {
        return contactName;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public void setRemoteName(String remoteName) {
        // A name equal to remoteId is ignored and any earlier remoteName is kept. For example,
        // with remoteId "100", setRemoteName("100") leaves remoteName null on a fresh call. The
        // argument must not be null.
        if (!remoteName.equals(remoteId)) {
            this.remoteName = remoteName;
        }
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setLocallyHeld(boolean locallyHeld) {
        this.locallyHeld = locallyHeld;
    }

    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /**
     * Checking connection active call
     *
     * @return true when connection have active call.
     */
    public boolean isActive() {
        // Only NONE and TERMINATED count as inactive; the other six states are active.
        boolean active = true;
        if (state == CallState.NONE || state == CallState.TERMINATED) {
            active = false;
        }
        return active;
    }

    public enum CallState {
        NONE,
        INCOMING,
        IN_PROGRESS,
        ANSWERING,
        REMOTE_RINGING,
        EARLY_MEDIA,
        IN_CALL,
        TERMINATED
    }
}
