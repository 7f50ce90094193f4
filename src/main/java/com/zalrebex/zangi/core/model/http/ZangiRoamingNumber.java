/*
 * Jackson-mapped roaming number for one country, with a flag telling whether it is active; all
 * three values are filled through the setters, and unknown keys are skipped.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A roaming number: the number used abroad in a country.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiRoamingNumber {
    private String country;
    private String number;
    /**
     * A primitive boolean, so a reply without this key reads as inactive.
     */
    private boolean active;

    public ZangiRoamingNumber() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
