package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of a login reply: dummy marks an account that still has to be verified.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResultItem {
    private boolean dummy;

    public LoginResultItem() {
    }

    public boolean isDummy() {
        return dummy;
    }

    public void setDummy(boolean dummy) {
        this.dummy = dummy;
    }
}
