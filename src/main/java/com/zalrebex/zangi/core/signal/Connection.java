/*
 * Base for signalling connections. It holds a reference count, group and display names, a session
 * key cached from the subclass's wrapper, and a ConnectionState. Subclasses supply the wrapper and
 * the recent-call record and implement the ordering.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.util.BaseObject;
import com.zalrebex.zangi.core.util.Logger;
import com.zalrebex.zangi.core.util.StringUtils;
import com.zalrebex.zangi.core.wrapper.BaseWrapper;

public abstract class Connection extends BaseObject implements Comparable<Connection> {
    private final static String logTag = Connection.class.getCanonicalName();
    /**
     * Starts at 1 for the creator; decrementRefCount returns the new count, so the first release
     * turns 1 into 0.
     */
    protected int refCount = 1;
    protected boolean group = false;
    protected String groupName;
    protected String contactDisplayName;
    protected String sipAddress = null;
    protected String sessionKey = null;
    protected ConnectionState connectionState = ConnectionState.NONE;
    protected String displayName;

    protected Connection() {
    }

    protected abstract BaseWrapper getWrapper();

    public void setConnectionState(ConnectionState c) {
        Logger.debug(logTag, "setConnectionState to =" + c);
        connectionState = c;
    }

    public int decrementRefCount() {
        // Locking on this gives each concurrent release its own distinct count.
        synchronized (this) {
            int retVal = --refCount;
            Logger.info(logTag, "mRefCount=" + refCount);
            return retVal;
        }
    }

    public String getSessionKey() {
        // Taken from the wrapper's call id on first use and then cached; a null id is fetched
        // again on the next call.
        if (sessionKey == null) {
            sessionKey = getWrapper().getCallId();
        }
        return sessionKey;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public String getDisplayName() {
        // An empty displayName is filled from groupName or contactDisplayName, depending on group,
        // and then cached, so later name changes only show after setDisplayName. If it is still
        // empty, the literal "(null)" is returned.
        if (StringUtils.isEmpty(displayName)) {
            displayName = group ? groupName : contactDisplayName;
        }

        return StringUtils.isEmpty(displayName) ? "(null)" : displayName;
    }

    @Override
    protected void finalize() throws Throwable {
        Logger.info(logTag, "finalize()");
        super.finalize();
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public abstract RecentCall getRecentRecord();

    public void setGroup(boolean group) {
        this.group = group;
    }

    public static enum ConnectionState {
        NONE,
        TERMINATED,
        TERMINATING,
        TCPCONNECTED,
        CONNECTING,
        CONNECTED
    }
}
