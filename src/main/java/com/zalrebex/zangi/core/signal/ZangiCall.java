/*
 * Connection for the account-level session. connect, reconnect, unregister and disconnect all
 * delegate to a single AppWrapper and keep a connected flag alongside the inherited connection
 * state. Each method changes the flag and the state on different outcomes, so callers should read
 * isCallConnected rather than infer it from ConnectionState.
 */
package com.zalrebex.zangi.core.signal;

import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.wrapper.AppWrapper;
import com.zalrebex.zangi.core.wrapper.BaseWrapper;

public class ZangiCall extends Connection {
    private final static String logTag = ZangiCall.class.getCanonicalName();
    private boolean connected = false;
    private final AppWrapper appWrapper = new AppWrapper();

    @Override
    protected BaseWrapper getWrapper() {
        return appWrapper;
    }

    public int compare(Connection sess) {
        // Every ZangiCall compares equal to any connection.
        return 0;
    }

    public boolean isCallConnected() {
        return connected;
    }

    public boolean reconnect(int reconnectReason) {
        boolean result = appWrapper.reconnect(reconnectReason);
        // A failed reconnect sets TERMINATED and clears the connected flag.
        if (!result) {
            setConnectionState(ConnectionState.TERMINATED);
            connected = false;
        }

        return result;
    }

    public boolean connect(String host, int port, String number, String password, String sipDomain, String proxy, String stunServer, int minPort, int maxPort,
                           boolean secure, boolean isPush, boolean bkMode) {
        boolean result = appWrapper.start(host, port, number, password, sipDomain, proxy, stunServer, minPort, maxPort, secure, isPush, bkMode);
        // Only the flag follows the start result; connectionState is left unchanged.
        connected = result;

        return result;
    }

    public boolean unregister(boolean isIncoming) {

        // The flag is cleared and TERMINATING set before the native call, whatever that call
        // returns.
        connected = false;
        setConnectionState(ConnectionState.TERMINATING);
        return appWrapper.unRegister(isIncoming);
    }

    public boolean disconnect() {
        boolean result = appWrapper.stop();
        // On failure both the state and the flag stay as they were.
        if (result) {
            setConnectionState(ConnectionState.TERMINATED);
            connected = false;
        }

        return result;
    }

    @Override
    public int compareTo(Connection another) {
        return compare(another);
    }

    @Override
    public RecentCall getRecentRecord() {
        return null;
    }
}
