package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Own presence setting sent to the engine: whether others may see that the user is online.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OnlineStatus {
    private boolean status;

    public OnlineStatus() {
    }

    public OnlineStatus(boolean status) {
        this.status = status;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
