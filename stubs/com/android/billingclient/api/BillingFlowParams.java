package com.android.billingclient.api;

/*
 * Stand-in for Google Play's billing library (no served version has the members this code
 * calls). See BillingClient: it connects, lists the asked skus and owns nothing.
 */
public class BillingFlowParams {

    private SkuDetails skuDetails;
    private String oldSku;
    private String oldSkuPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getOldSku() {
        return oldSku;
    }

    public String getOldSkuPurchaseToken() {
        return oldSkuPurchaseToken;
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /** Replaces the subscription oldSku, bought with purchaseToken. */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            params.oldSku = oldSku;
            params.oldSkuPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
