/*
 * Detects a display cutout by reading the platform string resource
 * config_mainBuiltInDisplayCutout. When a cutout is found, the notch height is the status bar
 * height from NotchStatusBarUtils.
 */
package com.syrilio.notch.phone;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.syrilio.notch.helper.NotchStatusBarUtils;

public class SamsungPunchHoleScreen implements INotchSupport {

    @Override
    public boolean isNotchScreen(Context context) {
        if (context == null) {
            return false;
        }
        boolean ret = false;
        try {
            Resources resources = context.getResources();
            int resId = resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            // getIdentifier returns 0 when the resource is absent, so resId > 0 guards getString.
            // A missing or empty spec means no cutout.
            String spec = resId > 0 ? resources.getString(resId) : null;
            if (spec == null || TextUtils.isEmpty(spec)) {
                ret = false;
            } else {
                ret = true;
            }
        } catch (Exception e) {
            // Any resource error counts as no notch.
            ret = false;
        }
        return ret;
    }

    @Override
    public int getNotchHeight(Context context) {
        if (!isNotchScreen(context)) {
            return 0;
        }
        return NotchStatusBarUtils.getStatusBarHeight(context);
    }

}
