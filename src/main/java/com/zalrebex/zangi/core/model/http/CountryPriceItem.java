/*
 * Jackson-bound holder of a country name and its destination prices. Unknown JSON fields are
 * ignored, and a missing prices field leaves the list null.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * Call prices of a country.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CountryPriceItem {
    private String country;
    private List<CountryPricesListItem> prices;

    /**
     * Jackson uses this constructor to create the object before calling the setters.
     */
    public CountryPriceItem() {
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public List<CountryPricesListItem> getPrices() {
        return prices;
    }

    public void setPrices(List<CountryPricesListItem> prices) {
        this.prices = prices;
    }
}
