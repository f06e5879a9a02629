/* Stand-in for the in-app billing helper's result of a call: success or failure, with a message. */
package com.zalverel.billing.util;

public class BillingResult {

    private final boolean success;
    private final String message;

    BillingResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message;
    }
}
