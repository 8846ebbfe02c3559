/*
 * Fallback notch support that reports no notch and a height of 0 for any context.
 */
package com.syrilio.notch.phone;

import android.content.Context;

public class CommonScreen implements INotchSupport {

    @Override
    public boolean isNotchScreen(Context context) {
        return false;
    }

    @Override
    public int getNotchHeight(Context context) {
        return 0;
    }
}
