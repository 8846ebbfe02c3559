/*
 * Connects a Unity game to the Google Play Billing client. Unity calls in to open a connection,
 * fetch product details and owned purchases, start purchases through UnityProxyActivity and
 * consume purchase tokens. Every outcome goes back to Unity through UnitySendMessage as a named
 * callback with a string payload, which is JSON on success. One shared instance holds the
 * BillingClient and the most recently fetched sku-detail and purchase lists, kept separately for
 * in-app items and subscriptions. Call init first and let its connection finish before any other
 * call, and run queryInventory before a purchase, because a purchase is started only for skus
 * found in those cached detail lists.
 */
package valtaTix;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class UnityPlugin {
    /**
     * Written as "appstoreName" into every purchase JSON this class builds.
     */
    public static final String NAME_GOOGLE = "com.google.play";

    public static final String TAG = "OpenIAB-UnityPlugin";

    /**
     * Name of the Unity GameObject that receives every callback. The constants below are method
     * names on that object, and Unity matches both by exact string.
     */
    private static final String EVENT_MANAGER = "OpenIABEventManager";
    private static final String BILLING_SUPPORTED_CALLBACK = "OnBillingSupported";
    private static final String BILLING_NOT_SUPPORTED_CALLBACK = "OnBillingNotSupported";
    private static final String PURCHASE_SUCCEEDED_CALLBACK = "OnPurchaseSucceeded";
    private static final String PURCHASE_FAILED_CALLBACK = "OnPurchaseFailed";
    private static final String QUERY_INVENTORY_SUCCEEDED_CALLBACK = "OnQueryInventorySucceeded";
    private static final String QUERY_INVENTORY_FAILED_CALLBACK = "OnQueryInventoryFailed";
    private static final String CONSUME_PURCHASE_SUCCEEDED_CALLBACK = "OnConsumePurchaseSucceeded";
    private static final String CONSUME_PURCHASE_FAILED_CALLBACK = "OnConsumePurchaseFailed";
    private static final String MAP_SKU_FAILED_CALLBACK = "OnMapSkuFailed";
    /**
     * Debug logging starts enabled. The flag affects only logDebugUnity; messages sent with Log.e
     * are always logged.
     */
    private boolean isDebugLogEnabled = true;
    private static UnityPlugin _instance;
    private BillingClient _billingClient;
    /**
     * Results of the last successful queryInventory for each type. A new query replaces a list
     * whole. Each list stays null until its first query, and the lookup helpers check for that
     * null.
     */
    private List<SkuDetails> _skuDetailsList;
    private List<SkuDetails> _skuDetailsListSubs;
    private List<Purchase> _purchaseList;
    private List<Purchase> _purchaseListSubs;

    /**
     * Set to true just before UnityProxyActivity is started. Nothing in this class sets it back to
     * false.
     */
    public static boolean sendRequest;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static UnityPlugin instance() {
        if(_instance == null)
            _instance = new UnityPlugin();
        return _instance;
    }
    
    /**
     * Returns null until the runnable posted by init has run, and again after unbindService.
     * startProxyPurchaseActivity checks for that null.
     */
    public BillingClient getBillingClient() {
        return _billingClient;
    }
	
    public void init() {
        // The client is built on the UI thread, so init returns before it exists. _billingClient
        // can still be null right after this call.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Receives the result of every purchase flow started for this client, whether it
                // succeeds, is cancelled or fails.
                PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        // Purchase was finished - send broadcast.
                        Intent sIntent = new Intent("valtaTix.ACTION_FINISH");
                        // The broadcast goes out for every outcome, before the response code is
                        // checked.
                        UnityPlayer.currentActivity.sendBroadcast(sIntent);                        
                        logDebugUnity("Purchase finished: " + result.getResponseCode());
                        // An OK code with a null purchase list falls through to the last branch
                        // and is reported as a failure with the debug message.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            logDebugUnity("Purchase successful.");
                            // Each purchase is sent as its own success message. A serialization
                            // error returns at once, so later purchases in the same list are not
                            // reported.
                            for (Purchase purchase : purchases) {
                                String jsonData = null;
                                try {
                                    jsonData = purchaseToJson(purchase);
                                } catch (JSONException e) {
                                    logDebugUnity("-1|Couldn't serialize the purchase");
                                    UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_FAILED_CALLBACK,"-1|Couldn't serialize the purchase");
                                    return;
                                }
                                logDebugUnity("Send purchase");
                                UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_SUCCEEDED_CALLBACK, jsonData);
                            }
                        } else if (result.getResponseCode() ==BillingClient.BillingResponseCode.USER_CANCELED) {
                            Log.e(TAG, "Error purchasing: User cancelled purchase");
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_FAILED_CALLBACK,"Error purchasing: User cancelled purchase");                                                                            
                        } else {
                            Log.e(TAG, "Error purchasing: " + result.getDebugMessage());
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, PURCHASE_FAILED_CALLBACK,"Error purchasing: " + result.getDebugMessage());                        
                        }
                    }
                };
                // Create a client
                _billingClient = BillingClient.newBuilder(UnityPlayer.currentActivity).enablePendingPurchases().setListener(purchasesUpdatedListener).build();
                // Listen for the connection state
                final BillingClientStateListener mBillingClientStateListener
                        = new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult result) {
                        logDebugUnity("Setup finished.");
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            logDebugUnity("Setup successful.");
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, BILLING_SUPPORTED_CALLBACK, "");
                        } else {
                            // Oh noes, there was a problem.
                            Log.e(TAG, "Problem setting up in-app billing: " + result.getDebugMessage());
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, BILLING_NOT_SUPPORTED_CALLBACK,"Problem setting up in-app billing: " + result.getDebugMessage());
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        logDebugUnity("Billing Service Disconnected.");
                    }
                };
                _billingClient.startConnection(mBillingClientStateListener);
            }
        });
    }

    /**
     * Ends the connection and drops the client, so getBillingClient returns null afterwards. The
     * null check makes a second call do nothing.
     */
    public void unbindService(){

        if (_billingClient != null) {
            _billingClient.endConnection();
            _billingClient = null;
        }
    }
    
    public boolean areSubscriptionsSupported() {
        // Needs the client built by init. If it has not been built, this throws
        // NullPointerException.
        BillingResult billingResult = _billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return  ( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK );
    }

    public void queryInventory(String[] inappSkus)
    {
        // Queries only the in-app type; the subscription caches are left unchanged.
        queryInventory(inappSkus, true);
    }

    public void queryInventory(String[] inappSkus, String[] subsSkus)
    {
        // Starts two independent asynchronous queries. Each sends its own succeeded or failed
        // callback, so Unity gets two results, in whichever order they finish.
        queryInventory(inappSkus, true);
        queryInventory(subsSkus, false);
    }

    public void purchaseProduct(String sku, String payload) {
        // In-app products and plain subscriptions start the same way. The item type travels inside
        // the cached SkuDetails JSON handed to the proxy activity.
        startProxyPurchaseActivity(sku, false);
    }

    public void purchaseSubscription(String sku, String payload){
        startProxyPurchaseActivity(sku, false);
    }

    public void purchaseAndReplaceSubscription(String sku, String oldSku, String payload){
        // oldSku is used to find the current subscription's purchase token in the cached purchase
        // lists.
        startProxyPurchaseActivity(sku, true, oldSku);
    }

    public void consumeProduct(final String json)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            public void run() {

                    String _purchaseToken;
                    String _developerPayload;
                try{
                    // Expects the "token" and "developerPayload" keys that purchaseToJson writes.
                    // If either is missing, the JSONException is only logged and Unity gets no
                    // failure callback.
                    JSONObject jo = new JSONObject(json);
                    _purchaseToken = jo.getString("token");
                    _developerPayload = jo.getString("developerPayload");
                }catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    return;
                }

                // Only the purchase token identifies what gets consumed.
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(_purchaseToken)
                        .build();
                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult result, String purchaseToken) {
                        logDebugUnity("Consumption finished. Purchase: " + purchaseToken + ", result: " + result.getDebugMessage());
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            logDebugUnity("Consumption successful. Provisioning.");
                            // On success the consumed token is sent back, so Unity can tell which
                            // purchase finished.
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, CONSUME_PURCHASE_SUCCEEDED_CALLBACK, purchaseToken);
                        } else {
                            Log.e(TAG, "Error while consuming: " + result.getDebugMessage());
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, CONSUME_PURCHASE_FAILED_CALLBACK, "Error while consuming: " + result.getDebugMessage());
                        }
                    }
                };

                // Needs _billingClient set by init. The outcome reaches Unity later, through the
                // listener above.
                _billingClient.consumeAsync(consumeParams,listener);
                
                
            }
        });        
    
    }

    
    public boolean isDebugLog()
    {
        return isDebugLogEnabled;
    }
    
    public void enableDebugLogging(boolean enabled)
    {
        isDebugLogEnabled = enabled;
    }

    public void enableDebugLogging(boolean enabled, String tag) {
        isDebugLogEnabled = enabled;
    }  
    
    /**
     * Writes to the Android log only, never to Unity, and only while debug logging is enabled.
     */
    private void logDebugUnity(String msg){
        if(isDebugLogEnabled) {
            Log.d(TAG, msg);
        }    
    }

    // Private methods
    private void queryInventory(String[] skuList, boolean isInappQuery)
    {
        SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
        // The same type string selects both the sku-detail query and the later purchase query, so
        // the two results always describe the same kind of item.
        String skuType = isInappQuery ? BillingClient.SkuType.INAPP : BillingClient.SkuType.SUBS;
        // Arrays.asList wraps the array without copying it. A null array throws
        // NullPointerException here.
        skuDetailsParamsBuilder.setSkusList(Arrays.asList(skuList)).setType(skuType);

        SkuDetailsResponseListener mSkuDetailsResponseListener = new SkuDetailsResponseListener() 
        {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                logDebugUnity("Query Inventory finished.");
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    // A failed detail query sends an empty payload.
                    UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, "");
                } else {
                    logDebugUnity("Query inventory was successful.");
                    // The cache is replaced even when the returned list is null.
                    if (isInappQuery)
                    {
                        _skuDetailsList = skuDetailsList;
                    }
                    else
                    {
                        _skuDetailsListSubs = skuDetailsList;    
                    }          


                    // If the query returns OK but with a null list, nothing at all is sent to
                    // Unity.
                    if (skuDetailsList != null) {
                        
                        // Then query purchases
                        Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(skuType);
                        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        {
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, purchasesResult.getBillingResult().getDebugMessage());
                            return;
                        }
                        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                        if (isInappQuery)
                        {
                            _purchaseList = purchaseList;
                        }
                        else
                        {
                            _purchaseListSubs = purchaseList;
                        }                
                        // After we got skus details and purchases, send result back.
                        String jsonInventory = null;
                        try {
                            // Produces an object with "skuMap" and "purchaseMap" arrays; see
                            // inventoryToJson.
                            jsonInventory = inventoryToJson(skuDetailsList, purchaseList);
                        } catch (JSONException e) {
                            // The error text carries the sku query's debug message, not the
                            // serialization error.
                            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK,"Couldn't serialize the inventory:" + billingResult.getDebugMessage());
                            return;
                        }
                        UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_SUCCEEDED_CALLBACK, jsonInventory);                    
                    }
                }
            }
        };

       _billingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), mSkuDetailsResponseListener);
    }

    /**
     * Takes the original JSON of a SkuDetails, not a bare sku id. It runs synchronously on the
     * calling thread and does not touch the cached lists.
     */
    public void queryPurchase(final String sku)
    {
        logDebugUnity("queryPurchase for sku=" + sku);
        // Parse sku details from the given JSON
        SkuDetails skuDetails = null;
        try {
            // The SkuDetails constructor parses the JSON, and malformed input raises
            // JSONException.
            skuDetails = new SkuDetails(sku);
        } catch (JSONException e) {
            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, "Couldn't serialize the sku");
            return;                
        }
        // Then query purchases
        Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(skuDetails.getType());  
        if (purchasesResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK, purchasesResult.getBillingResult().getDebugMessage());
            return;
        }
        List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        // Filters the list in place, keeping only purchases of the requested sku. For purchases of
        // "a", "b" and "a" with sku "a", two entries remain.
        for (Iterator<Purchase> iterator = purchaseList.listIterator(); iterator.hasNext();) {
            Purchase element = iterator.next();
            if (!skuDetails.getSku().equals(element.getSku())){
                // Remove the element from the iterator.
                iterator.remove();
            }
            
        }
        // After we got skus details and purchases, send result back.
        String jsonInventory = null;    
        try {
            // Passing null for the details leaves out "skuMap", so the reply has only
            // "purchaseMap".
            jsonInventory = inventoryToJson(null, purchaseList);
        } catch (JSONException e) {
            UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_FAILED_CALLBACK,"Couldn't serialize the purchases inventory");
            return;
        }
        UnityPlayer.UnitySendMessage(EVENT_MANAGER, QUERY_INVENTORY_SUCCEEDED_CALLBACK, jsonInventory);                    
    }


    private void startProxyPurchaseActivity(String sku, boolean isReplaced) {
        startProxyPurchaseActivity(sku, isReplaced, "");
    }

    //Start Proxy activity
    private void startProxyPurchaseActivity(String sku, boolean isReplaced, String oldSku) {

        // Reads the client through the singleton rather than this object's field.
        BillingClient billingClient = instance().getBillingClient();
        if(billingClient == null) {
            Log.e(TAG, "OpenIAB UnityPlugin not initialized!");
            return;
        }
        // The proxy activity receives an empty token when there is no old sku or no cached
        // purchase matches it.
        String oldPurchaseToken = ""; 
        if (oldSku != ""){
            // Searches the in-app purchases first, then subscriptions.
            Purchase oldPurchase = getPurchaseInInventory(oldSku);
            if (oldPurchase != null) {
                oldPurchaseToken = oldPurchase.getPurchaseToken();
            }
        }

        // Succeeds only for skus cached by an earlier queryInventory. Otherwise it only logs, and
        // Unity receives no failure callback.
        SkuDetails skuDetails = getSkuDetailsInInventory(sku);
        if(skuDetails != null) {
            sendRequest = true;
            // make a request by sending information to UnityProxyActivity 
            Intent activityIntent = new Intent(UnityPlayer.currentActivity, UnityProxyActivity.class);
            // The activity receives the full SkuDetails JSON, the replacement flag, the sku being
            // replaced and that sku's purchase token.
            activityIntent.putExtra("sku", skuDetails.getOriginalJson());
            activityIntent.putExtra("isReplaced",isReplaced);
            activityIntent.putExtra("skuToReplace",oldSku);
            activityIntent.putExtra("purchaseToken",oldPurchaseToken);
            UnityPlayer.currentActivity.startActivity(activityIntent);
        }
        else {
             Log.e(TAG, "startProxyPurchaseActivity Error: Sku not found in map");
        }
    }

    // Private helper methods

    private SkuDetails getSkuDetailsInInventory(String sku)
    {
        // Checks in-app details before subscription details and returns the first match. If a sku
        // id appears in both lists, the in-app entry wins.
        if (_skuDetailsList != null)
        {
            for (SkuDetails skuDetails : _skuDetailsList)
            {
                if (sku.equals(skuDetails.getSku()))
                {
                    return skuDetails;
                }
            }            
        }
        if (_skuDetailsListSubs != null)
        {
            for (SkuDetails skuDetails : _skuDetailsListSubs)
            {
                if (sku.equals(skuDetails.getSku()))
                {
                    return skuDetails;
                }
            }            
        }
        return null;
    }

    /**
     * Takes the item type from the cached details. If the sku is not cached, itemType becomes an
     * empty string.
     */
    private String purchaseToJson(Purchase purchase) throws JSONException {
        // Get type
        SkuDetails skuDetails = getSkuDetailsInInventory(purchase.getSku());
        if (skuDetails != null)
        {
            return purchaseToJson(purchase, skuDetails.getType());
        }
        else
        {
            // Can't find type for puchase
            Log.e(TAG, "Not found type for puchase:" + purchase.getSku());
            return purchaseToJson(purchase, "");
        }
    }

    private String purchaseToJson(Purchase purchase, String type) throws JSONException
    {
        // Builds one flat object. The "token" and "developerPayload" keys are the ones
        // consumeProduct reads back, so renaming them breaks consumption.
        return new JSONStringer()
        .object()
        .key("itemType").value(type)
        .key("orderId").value(purchase.getOrderId())
        .key("packageName").value(purchase.getPackageName())
        .key("sku").value(purchase.getSku())
        .key("purchaseTime").value(purchase.getPurchaseTime())
        .key("purchaseState").value(purchase.getPurchaseState())
        .key("developerPayload").value(purchase.getDeveloperPayload())
        .key("token").value(purchase.getPurchaseToken())
        .key("originalJson").value(purchase.getOriginalJson())
        .key("signature").value(purchase.getSignature())
        .key("appstoreName").value(NAME_GOOGLE)
        .endObject()
        .toString();        
    }

    /**
     * Each map entry is a two-element array of sku and a JSON string, not a nested object, so
     * Unity must parse twice. Example:
     * {"skuMap":[["gem","{...}"]],"purchaseMap":[["gem","{...}"]]}.
     */
    private String inventoryToJson(List<SkuDetails> skuDetailsList, List<Purchase> purchaseList) throws JSONException
    {
        JSONStringer js = new JSONStringer().object();

        if (skuDetailsList != null)
        {
            js.key("skuMap").array();

            for (SkuDetails skuDetail : skuDetailsList)
            {
                js.array();
                js.value(skuDetail.getSku());
                js.value(skuDetailsToJson(skuDetail));
                js.endArray();
            }
            js.endArray();
        }
        

        js.key("purchaseMap").array();
        // An empty purchase list gives an empty "purchaseMap" array.
        for (Purchase purchase : purchaseList)
        {
            js.array();
            js.value(purchase.getSku());
            // The one-argument overload looks up the item type in the cached details.
            js.value(purchaseToJson(purchase));
            js.endArray();
        }
        js.endArray();

        js.endObject();

        return js.toString();
    }

    private String skuDetailsToJson(SkuDetails skuDetails) throws JSONException
    {
        // "itemType" and "type" both hold the same getType value.
        JSONStringer skuDetailJS = new JSONStringer()
        .object()
        .key("itemType").value(skuDetails.getType())
        .key("sku").value(skuDetails.getSku())
        .key("type").value(skuDetails.getType())
        .key("price").value(skuDetails.getPrice())
        .key("title").value(skuDetails.getTitle())
        .key("description").value(skuDetails.getDescription())
        .key("freeTrialPeriod").value(skuDetails.getFreeTrialPeriod())
        .key("introductoryPrice").value(skuDetails.getIntroductoryPrice())
        .key("introductoryPriceAmountMicros").value(skuDetails.getIntroductoryPriceAmountMicros())
        .key("introductoryPriceCycles").value(skuDetails.getIntroductoryPriceCycles())
        .key("introductoryPricePeriod").value(skuDetails.getIntroductoryPricePeriod())
        .key("json").value(skuDetails.getOriginalJson())
        .endObject();
        
        return skuDetailJS.toString();
    }

    /**
     * Finds the first cached in-app purchase for the sku. Returns null when nothing is cached or
     * nothing matches.
     */
    private Purchase getPurchaseInPurchaseList(String sku) {
        if(_purchaseList != null) {
            for (Purchase purchase : _purchaseList) {
                if (sku.equals(purchase.getSku())) {
                    return purchase;
                }
            }
        }
        return null;
    }
    
    private Purchase getPurchaseInPurchaseListSubs(String sku) {
        if(_purchaseListSubs != null) {
            for (Purchase purchase : _purchaseListSubs) {
                if (sku.equals(purchase.getSku())) {
                    return purchase;
                }
            }
        }
        return null;
    }
    /**
     * Prefers an in-app purchase and falls back to subscriptions.
     */
    private Purchase getPurchaseInInventory(String sku) {

        Purchase purchase = getPurchaseInPurchaseList(sku);
        if(purchase != null){
            return purchase;
        }
        purchase = getPurchaseInPurchaseListSubs(sku);
        return purchase;
    }
    
    /**
     * For each given purchase, replaces the cached entry with the same sku in whichever lists
     * contain one. Purchases with no cached match are not added. Removing and then adding moves
     * the entry to the end of its list.
     */
    private void updatePurchaseList(List<Purchase> listAllowed){
        for (Iterator<Purchase> iterator = listAllowed.iterator(); iterator.hasNext();) {
            Purchase allowedPurchase = iterator.next();
            String sku = allowedPurchase.getSku();
            {
                // Update PurchaseList
                Purchase purchase = getPurchaseInPurchaseList(sku);
                if(purchase != null) {
                    // Reached only when the lookup found a match, which means the list is not
                    // null. The list must accept remove and add.
                    _purchaseList.remove(purchase);
                    _purchaseList.add(allowedPurchase);
                }
            }

            {
                // Update PurchaseListSubs
                Purchase purchase = getPurchaseInPurchaseListSubs(sku);
                if(purchase != null) {
                    _purchaseListSubs.remove(purchase);
                    _purchaseListSubs.add(allowedPurchase);                
                }
            }            
        }
        
    }
    
}
