/*
 * Jackson-mapped rate entry holding a destination description and its phone code as strings;
 * unknown keys in the reply are dropped during parsing.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Call rate of a destination.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RatesListItem {
    private String description;
    /**
     * Kept as a String, so leading zeros or a plus sign in the code are not lost.
     */
    private String phoneCode;

    public RatesListItem() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }

}
