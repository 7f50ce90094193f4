package com.zalrebex.vauxtalk.billing.utils;

/**
 * Result of a store operation: the store's response code (0 is success; the helper's own errors
 * are negative, see IabHelper) and a message.
 */
public class BillingResponse {
    private final int response;
    private final String message;

    public BillingResponse(int response, String message) {
        this.response = response;
        this.message = message == null || message.trim().length() == 0
                ? IabHelper.getResponseDesc(response)
                : message + " (response: " + IabHelper.getResponseDesc(response) + ")";
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResponse: " + message;
    }
}
