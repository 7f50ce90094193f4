package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One tab of the sticker store: its key and the title shown.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StickersTabInfoItem {
    private String key;
    private String value;

    public StickersTabInfoItem() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
