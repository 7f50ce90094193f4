package com.zalrebex.zangi.core.model.block.number;

/**
 * A blocked number (blocked_numbers table): id is the normalized number as a long, blockedNumber
 * the number as the user gave it, blockedExField extra text (e.g. the contact name).
 */
public class ZangiBlockNumber {
    private long id;
    private String blockedNumber;
    private String blockedExField;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBlockedNumber() {
        return blockedNumber;
    }

    public void setBlockedNumber(String blockedNumber) {
        this.blockedNumber = blockedNumber;
    }

    public String getBlockedExField() {
        return blockedExField;
    }

    public void setBlockedExField(String blockedExField) {
        this.blockedExField = blockedExField;
    }
}
