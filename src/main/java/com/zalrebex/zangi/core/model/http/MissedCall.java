/*
 * Jackson-mapped record of one missed call from a server list: the caller (from), an alias and a
 * time as a long. Unknown JSON keys are ignored, so extra keys in the reply do not make parsing
 * fail.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A call missed while the app was offline, as the server lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MissedCall {
    private String from;
    private String alias;
    /**
     * A primitive long, so a reply that leaves time out reads as 0 rather than null.
     */
    private long time;

    public MissedCall() {
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
