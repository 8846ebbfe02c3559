/*
 * Detects a notch by loading a platform feature class through reflection and calling
 * isFeatureSupport with the flag 0x00000020. A true result counts as a notch, and the height is
 * then the status bar height from NotchStatusBarUtils.
 */
package com.syrilio.notch.phone;

import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.syrilio.notch.helper.NotchStatusBarUtils;

import java.lang.reflect.Method;

public class VivoNotchScreen implements INotchSupport {

    /**
     * Hold the class and method found by the latest isNotchScreen call. They are looked up again
     * on every call.
     */
    private Class mClass;
    private Method mMethod;

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean isNotchScreen(Context context) {
        if (context == null) {
            return false;
        }
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            mClass = cl.loadClass("android.util.FtFeature");
            mMethod = mClass.getMethod("isFeatureSupport", int.class);
            ret = (boolean) mMethod.invoke(mClass, 0x00000020);
        } catch (Throwable t) {
            ret = false;
        }
        return ret;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int getNotchHeight(Context context) {
        if (!isNotchScreen(context)) {
            return 0;
        }
        return NotchStatusBarUtils.getStatusBarHeight(context);
    }
}
