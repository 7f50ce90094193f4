// Stand-in for the Facebook SDK 3.x SessionState, which no registry serves. OPENED and
// CREATED_TOKEN_LOADED are never reached here: no session signs in and no token is cached.
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
