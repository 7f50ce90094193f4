package com.zalrebex.zangi.core.service;

/**
 * Network state: online status, the local address handed to the call engine and the network type.
 */
public interface SessionService extends ServiceState {

    boolean isOnline();

    String getImsi();

    int getNetworkStatus();
}
