package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * An instant chat event from the engine: a seen receipt (msgId, from), or the presence of a
 * user (status 1 online, 0 offline since lastActivity seconds ago, 2 hidden).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstantMessage implements Serializable {
    private static final long serialVersionUID = 1L;
    private String msgId;
    private String from;
    private String alias;
    private int status;
    private long lastActivity;

    public InstantMessage() {
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(long lastActivity) {
        this.lastActivity = lastActivity;
    }
}
