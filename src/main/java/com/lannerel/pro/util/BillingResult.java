/*
 * Pairs a numeric code with a message; zero is success, and every other value, negative or
 * positive, is a failure.
 */
package com.lannerel.pro.util;

/** A billing response code (0 is OK) and its message. */
public class BillingResult {
    private final int response;
    private final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != 0;
    }

    public String getMessage() {
        return message;
    }

    public int getResponse() {
        return response;
    }
}
