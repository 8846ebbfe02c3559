/*
 * Checks UnityPlugin against the BillingClient stub by reading what the plugin sends to Unity:
 * each message is logged under the tag Unity as OpenIABEventManager.Callback(message), and unity()
 * cuts off the fixed prefix. setUp clears the singleton and the stub's paid flag, connects, and
 * queries two in-app and two subscription skus. Every test therefore starts with three messages,
 * OnBillingSupported followed by two from the inventory query.
 */
package valtaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

    private Activity game;
    private UnityPlugin plugin;

    @Before
    public void setUp() {
        // _instance is static and survives Robolectric's per-test reset, so each test builds a new
        // plugin; the paid flag is reset for the same reason.
        ReflectionHelpers.setStaticField(UnityPlugin.class, "_instance", null);
        BillingClient.setNextFlowPaid(false);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        plugin = UnityPlugin.instance();
        plugin.init();
        plugin.queryInventory(new String[] {"gems_100", "gems_500"}, new String[] {"vip_month", "vip_year"});
    }

    /** The Unity messages sent so far, as "Callback(message)". */
    private static List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg.substring("OpenIABEventManager.".length()));
        }
        return sent;
    }

    private static String last() {
        List<String> sent = unity();
        return sent.get(sent.size() - 1);
    }

    /** Runs the proxy the plugin started, as Android would; false when none was started. */
    private boolean runProxy() {
        // Robolectric records the plugin's startActivity; null means the plugin did not start a
        // purchase.
        Intent request = shadowOf(game).getNextStartedActivity();
        if (request == null) {
            return false;
        }
        Activity proxy = Robolectric.buildActivity(UnityProxyActivity.class, request).setup().get();
        // Idling delivers the finish broadcast sent when the flow ends, so the proxy must be
        // finishing by the assert.
        shadowOf(game.getMainLooper()).idle();
        assertTrue(proxy.isFinishing());
        return true;
    }

    private static JSONArray purchaseMap(String message) throws Exception {
        // Parses the text between the first '(' and the final ')' as JSON: for
        // OnPurchaseFailed({...}) that is the object.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1)).getJSONArray("purchaseMap");
    }

    @Test
    public void initConnectsAndUnbindEnds() {
        assertEquals("OnBillingSupported()", unity().get(0));
        plugin.unbindService();
        assertNull(plugin.getBillingClient());
    }

    @Test
    public void subscriptionsAreSupported() {
        assertTrue(plugin.areSubscriptionsSupported());
    }

    @Test
    public void inventoryListsEachSkuOfItsType() throws Exception {
        List<String> sent = unity();
        assertEquals(3, sent.size());
        String subs = sent.get(2);
        // The third message lists the subscriptions. Each skuMap entry is a [sku, details JSON]
        // pair, and vip_year is the second.
        JSONArray skuMap = new JSONObject(subs.substring(subs.indexOf('(') + 1, subs.length() - 1)).getJSONArray("skuMap");
        assertEquals("vip_year", skuMap.getJSONArray(1).getString(0));
        assertEquals("subs", new JSONObject(skuMap.getJSONArray(1).getString(1)).getString("type"));
        // Nothing has been bought yet, so the earlier inventory message has an empty purchaseMap.
        assertEquals(0, purchaseMap(sent.get(1)).length());
    }

    @Test
    public void unpaidPurchaseFailsAndClosesProxy() {
        plugin.purchaseProduct("gems_100", "");
        assertTrue(runProxy());
        assertTrue(last().startsWith("OnPurchaseFailed("));
    }

    @Test
    public void skuNotInInventoryStartsNoProxy() {
        plugin.purchaseProduct("unknown", "");
        assertFalse(runProxy());
    }

    @Test
    public void paidPurchaseSucceedsShowsInInventoryAndIsConsumed() throws Exception {
        // The flag covers only the next flow, because the stub clears it once it is used.
        BillingClient.setNextFlowPaid(true);
        plugin.purchaseProduct("gems_500", "");
        assertTrue(runProxy());
        assertTrue(last().startsWith("OnPurchaseSucceeded("));
        // OnPurchaseSucceeded carries the purchase JSON, and its token is what consumeProduct
        // needs.
        String token = new JSONObject(last().substring("OnPurchaseSucceeded(".length(), last().length() - 1)).getString("token");
        plugin.queryInventory(new String[] {"gems_100", "gems_500"});
        // The stub now owns the purchase, so a new inventory query lists gems_500 first in
        // purchaseMap.
        assertEquals("gems_500", purchaseMap(last()).getJSONArray(0).getString(0));
        plugin.consumeProduct("{\"token\":\"" + token + "\",\"developerPayload\":\"\"}");
        assertEquals("OnConsumePurchaseSucceeded(" + token + ")", last());
    }

    @Test
    public void consumingAPurchaseNotOwnedFails() {
        plugin.consumeProduct("{\"token\":\"nobody\",\"developerPayload\":\"\"}");
        assertTrue(last().startsWith("OnConsumePurchaseFailed("));
    }

    @Test
    public void replacingASubscriptionEndsTheOldOne() throws Exception {
        BillingClient.setNextFlowPaid(true);
        plugin.purchaseSubscription("vip_month", "");
        runProxy();
        plugin.queryInventory(new String[] {}, new String[] {"vip_month", "vip_year"});
        // The first flow cleared the flag, so the replacing flow needs it set again; the stub then
        // drops the purchase whose token is passed as the old one.
        BillingClient.setNextFlowPaid(true);
        plugin.purchaseAndReplaceSubscription("vip_year", "vip_month", "");
        runProxy();
        plugin.queryPurchase("{\"productId\":\"vip_month\",\"type\":\"subs\"}");
        // The replaced subscription is no longer owned; only vip_year is.
        assertEquals(0, purchaseMap(last()).length());
        plugin.queryPurchase("{\"productId\":\"vip_year\",\"type\":\"subs\"}");
        assertEquals(1, purchaseMap(last()).length());
    }

    @Test
    public void queryPurchaseKeepsOnlyThatSku() throws Exception {
        // Both in-app skus are bought, so the filter below has something to drop.
        for (String sku : new String[] {"gems_100", "gems_500"}) {
            BillingClient.setNextFlowPaid(true);
            plugin.purchaseProduct(sku, "");
            runProxy();
        }
        plugin.queryPurchase("{\"productId\":\"gems_100\",\"type\":\"inapp\"}");
        JSONArray purchases = purchaseMap(last());
        assertEquals(1, purchases.length());
        assertEquals("gems_100", purchases.getJSONArray(0).getString(0));
    }

    @Test
    public void debugLoggingCanBeTurnedOff() {
        // Counts the plugin's own log lines first; none may be added while logging is off.
        int logged = ShadowLog.getLogsForTag(UnityPlugin.TAG).size();
        plugin.enableDebugLogging(false);
        assertFalse(plugin.isDebugLog());
        plugin.queryInventory(new String[] {"gems_100"});
        assertEquals(logged, ShadowLog.getLogsForTag(UnityPlugin.TAG).size());
        // The two-argument form turns logging back on.
        plugin.enableDebugLogging(true, "tag");
        plugin.queryInventory(new String[] {"gems_100"});
        assertTrue(ShadowLog.getLogsForTag(UnityPlugin.TAG).size() > logged);
    }
}
