/*
 * Reads the framework's internal status_bar_height dimension by name at run time and converts it
 * to whole pixels for the current display density.
 */
package com.syrilio.notch.helper;

import android.content.Context;
import android.content.res.Resources;

public class NotchStatusBarUtils {

    /**
     * The status bar's height in pixels, from the framework's status_bar_height; 0 when it has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }
}
