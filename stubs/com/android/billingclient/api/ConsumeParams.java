package com.android.billingclient.api;

/*
 * Stand-in for Google Play's billing library (no served version has the members this code
 * calls). See BillingClient: it connects, lists the asked skus and owns nothing.
 */
public class ConsumeParams {

    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
