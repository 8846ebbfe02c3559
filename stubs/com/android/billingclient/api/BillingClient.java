package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Stand-in for Google Play's billing library (no served version has the members this code
 * calls), with no store behind it. It connects, supports subscriptions, lists each asked sku as a
 * product of the asked type and owns nothing: a billing flow ends unpaid (USER_CANCELED) and
 * consuming a token it does not own fails. Only a test's own call to setNextFlowPaid makes the
 * next flow end with a purchase, which this client then owns until it is consumed or replaced.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static boolean nextFlowPaid;

    /** For tests only: the next billing flow ends with a purchase instead of unpaid. */
    public static void setNextFlowPaid(boolean paid) {
        nextFlowPaid = paid;
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private boolean connected;
    /** Owned purchases by sku type. */
    private final Map<String, List<Purchase>> owned = new HashMap<>();

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Calls back at once on the caller's thread with OK, unlike Google Play Billing, whose
     * startConnection binds to the Play Store service and reports setup later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "Connected"));
    }

    public void endConnection() {
        connected = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        return connected ? new BillingResult(BillingResponseCode.OK, feature + " supported") : disconnected();
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            responseListener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType())
                        .put("title", sku).put("description", "").put("price", "").toString()));
            }
        } catch (JSONException e) {
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, e.getMessage()), null);
            return;
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, "Found " + details.size()), details);
    }

    /** The list is the caller's to change. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!connected) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(ownedOfType(skuType)));
    }

    /**
     * Reports the outcome to the listener before returning and returns that final result, unlike
     * Google Play Billing, which shows the purchase screen, returns only whether the flow
     * launched, and delivers the purchase later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult billingResult;
        List<Purchase> purchases = null;
        if (!connected) {
            billingResult = disconnected();
        } else if (!nextFlowPaid) {
            billingResult = new BillingResult(BillingResponseCode.USER_CANCELED, "Unpaid");
        } else {
            nextFlowPaid = false;
            try {
                purchases = new ArrayList<>();
                purchases.add(buy(params.getSkuDetails()));
                removeOwned(params.getOldSkuPurchaseToken());
                billingResult = new BillingResult(BillingResponseCode.OK, "Purchased");
            } catch (JSONException e) {
                purchases = null;
                billingResult = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, e.getMessage());
            }
        }
        listener.onPurchasesUpdated(billingResult, purchases);
        return billingResult;
    }

    /**
     * Answers synchronously, unlike Google Play Billing, whose consumeAsync reports back later
     * through the listener.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        String token = params.getPurchaseToken();
        BillingResult billingResult;
        if (!connected) {
            billingResult = disconnected();
        } else if (removeOwned(token)) {
            billingResult = new BillingResult(BillingResponseCode.OK, "Consumed");
        } else {
            billingResult = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        }
        responseListener.onConsumeResponse(billingResult, token);
    }

    private Purchase buy(SkuDetails skuDetails) throws JSONException {
        String token = UUID.randomUUID().toString();
        Purchase purchase = new Purchase(new JSONObject().put("orderId", "order-" + token)
                .put("packageName", context.getPackageName()).put("productId", skuDetails.getSku())
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", "").put("purchaseToken", token).toString(), "");
        ownedOfType(skuDetails.getType()).add(purchase);
        return purchase;
    }

    private List<Purchase> ownedOfType(String skuType) {
        return owned.computeIfAbsent(skuType, type -> new ArrayList<>());
    }

    private boolean removeOwned(String token) {
        for (List<Purchase> list : owned.values()) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseToken().equals(token)) {
                    return list.remove(purchase);
                }
            }
        }
        return false;
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * Does nothing here; the real builder turns on support for pending purchases.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
