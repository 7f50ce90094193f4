/*
 * Jackson-mapped request carrying a list of jids whose presence is asked for in one go; it can be
 * built empty and filled, or built with the list directly.
 */
package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

/**
 * Asks the engine for the presence of several chat partners.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstMessageRequestStatuses {
    private ArrayList<String> jids;

    public InstMessageRequestStatuses() {
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up in the
     * request.
     */
    public InstMessageRequestStatuses(ArrayList<String> jids) {
        this.jids = jids;
    }

    public ArrayList<String> getJids() {
        return jids;
    }

    public void setJids(ArrayList<String> jids) {
        this.jids = jids;
    }
}
