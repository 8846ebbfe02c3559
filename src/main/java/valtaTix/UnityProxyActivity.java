/*
 * Takes the purchase request from the extras of the intent that started it: the sku as SkuDetails
 * JSON, and for a replacement the old sku and its purchase token. It hands the request to the
 * shared billing client and stays open until the finish broadcast arrives or the sku JSON fails to
 * parse.
 */
package valtaTix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

/**
 * Started by UnityPlugin for a purchase: launches the billing flow for the sku it is handed, and
 * closes on the "valtaTix.ACTION_FINISH" broadcast that UnityPlugin sends when the flow ends.
 */
public class UnityProxyActivity extends Activity {

    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the flow starts, so a finish broadcast sent while the
        // flow is still being handled is not missed; onDestroy removes it again.
        registerReceiver(finishReceiver, new IntentFilter("valtaTix.ACTION_FINISH"));
        // A recreated proxy does not buy again: each request is announced once by sendRequest.
        if (!UnityPlugin.sendRequest) {
            return;
        }
        UnityPlugin.sendRequest = false;
        Intent intent = getIntent();
        try {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder()
                    .setSkuDetails(new SkuDetails(intent.getStringExtra("sku")));
            // isReplaced defaults to false when it is absent, so only an explicit replacement
            // request passes the old sku and its token to setOldSku.
            if (intent.getBooleanExtra("isReplaced", false)) {
                params.setOldSku(intent.getStringExtra("skuToReplace"), intent.getStringExtra("purchaseToken"));
            }
            UnityPlugin.instance().getBillingClient().launchBillingFlow(this, params.build());
        } catch (JSONException e) {
            Log.e(UnityPlugin.TAG, "UnityProxyActivity: bad sku " + e.getMessage());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(finishReceiver);
        super.onDestroy();
    }
}
