package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Seen receipt sent to the engine: the message's sender and id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageSeen {
    private String from;
    private String msgId;

    public MessageSeen() {
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
