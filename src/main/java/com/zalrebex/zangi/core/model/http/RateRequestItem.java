/*
 * Jackson-mapped wrapper around a list of RatesListItem entries; the list stays null when the
 * reply has no rates key.
 */
package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * Call rates for a phone number.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RateRequestItem {
    private List<RatesListItem> rates;

    public RateRequestItem() {
    }

    public List<RatesListItem> getRates() {
        return rates;
    }

    public void setRates(List<RatesListItem> rates) {
        this.rates = rates;
    }
}
