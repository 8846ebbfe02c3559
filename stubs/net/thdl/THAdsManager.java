package net.thdl;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for an ad SDK that is not served: it shows no ads and only logs the calls the game
 * makes (a: set up for an activity; b: load an ad of a kind, e.g. "reward").
 */
public class THAdsManager {

    public static void a(Activity activity) {
        Log.i("THAdsManager", "a(" + activity.getClass().getSimpleName() + ")");
    }

    public static void b(String kind) {
        Log.i("THAdsManager", "b(" + kind + ")");
    }
}
