/*
 * Asks a vendor utility class, loaded by name through the context's class loader, whether the
 * screen has a notch and how large it is. getNotchHeight first calls isNotchScreen, then reads the
 * size array by reflection and returns its second element. Any lookup or invocation failure yields
 * false or 0 instead of an exception.
 */
package com.syrilio.notch.phone;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.lang.reflect.Method;

public class HuaWeiNotchScreen implements INotchSupport {

    private static final String TAG = "HuaWeiNotchScreen";

    /**
     * 判断是否是刘海屏
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public boolean isNotchScreen(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.d(TAG, "hasNotchInScreen ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.d(TAG, "hasNotchInScreen NoSuchMethodException");
        } catch (Exception e) {
            Log.d(TAG, "hasNotchInScreen Exception");
        } finally {
            // Returning from finally makes ret the result on every path, so a failed lookup gives
            // false.
            return ret;
        }
    }

    /**
     * 获取刘海尺寸：width、height
     * int[0]值为刘海宽度
     * int[1]值为刘海高度
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public int getNotchHeight(Context context) {
        if (!isNotchScreen(context)) {
            return 0;
        }
        // ret starts as {0, 0}, so a failure before the invoke assigns it gives a height of 0.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            return ret[1];
        } catch (NoSuchMethodException e) {
            return ret[1];
        } catch (Exception e) {
            return ret[1];
        } finally {
            // This finally return overrides the returns in the catch blocks, so every path yields
            // ret[1].
            return ret[1];
        }
    }
}
