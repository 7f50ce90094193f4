/*
 * Checked exception that carries a BillingResponse. The constructors taking an int code and a
 * message wrap them in a new response, and every constructor ends in the (response, cause) one.
 */
package com.zalrebex.vauxtalk.billing.utils;

public class BillingException extends Exception {
    BillingResponse result;

    public BillingException(int responseCode, String message) {
        this(new BillingResponse(responseCode, message));
    }

    public BillingException(int responseCode, String message, Exception e) {
        this(new BillingResponse(responseCode, message), e);
    }

    public BillingException(BillingResponse result) {
        this(result, null);
    }

    public BillingException(BillingResponse result, Exception e) {
        // The exception message is taken from the response, so a null result throws
        // NullPointerException here; the cause may be null.
        super(result.getMessage(), e);
        this.result = result;
    }

    public BillingResponse getResult() { return result; }
}
