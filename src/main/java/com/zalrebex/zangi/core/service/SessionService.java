package com.zalrebex.zangi.core.service;

/**
 * Session state: online status, the current session token and the total unread count.
 */
public interface SessionService extends ServiceState {

    boolean isOnline();

    String getSessionToken();

    int getUnreadTotal();
}
