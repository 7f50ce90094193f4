/*
 * Jackson-mapped pair of a country and the free minutes counted for it, filled through the
 * setters; unknown keys in the reply are skipped.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Free minutes earned for a country.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFreeMinutesItem {
    private String country;
    /**
     * A boxed Double, so a missing count stays null; a caller unboxing it must check for null
     * first.
     */
    private Double count;

    public MyFreeMinutesItem() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Double getCount() {
        return count;
    }

    public void setCount(Double count) {
        this.count = count;
    }
}
