package com.zalrebex.zangi.core.signal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Call details that the engine sends in a CALL STATUS event as JSON, e.g. {"callNumber":"..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CallInfo {
    private String callNumber;

    public CallInfo() {
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }
}
