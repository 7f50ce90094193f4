/*
 * Jackson-mapped holder for one person in a share request's list: a Facebook id and a name, both
 * plain strings filled through the no-argument constructor and setters, with unknown JSON keys
 * skipped.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A friend (or the user) sent with a share request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ListItem {
    private String facebookId;
    private String name;

    public ListItem() {
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
