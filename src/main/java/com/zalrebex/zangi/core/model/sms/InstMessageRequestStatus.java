package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Asks the engine for the presence of one chat partner.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstMessageRequestStatus {
    private String jid;

    public InstMessageRequestStatus() {
    }

    public InstMessageRequestStatus(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }
}
