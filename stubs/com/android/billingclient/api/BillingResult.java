package com.android.billingclient.api;

/*
 * Stand-in for Google Play's billing library (no served version has the members this code
 * calls). See BillingClient: it connects, lists the asked skus and owns nothing.
 */
public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
