/*
 * Jackson-bound price entry: a destination's code and name as text, and its price as a double.
 * Unknown JSON fields are ignored.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Call price of one destination of a country.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryPricesListItem {
    private String code;
    private String destination;
    /**
     * Stays 0.0 when the JSON has no price field.
     */
    private double price;

    /**
     * Jackson uses this constructor to create the entry before filling it through the setters.
     */
    public CountryPricesListItem() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
