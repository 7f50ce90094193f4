package com.zalrebex.zangi.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Account balance (or the price per minute of a call) and its currency.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiUserBalance {
    private Double balance;
    private String currencyCode;

    public ZangiUserBalance() {
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }
}
