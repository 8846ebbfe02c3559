package com.android.billingclient.api;

/*
 * Stand-in for Google Play's billing library (no served version has the members this code
 * calls). See BillingClient: it connects, lists the asked skus and owns nothing.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
