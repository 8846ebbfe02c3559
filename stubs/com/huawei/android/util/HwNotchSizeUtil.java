package com.huawei.android.util;

/**
 * Stand-in for a Huawei phone's framework class, which exists only on those devices. Whoever plays
 * the device (the start, a test) sets the fields; by default there is no notch.
 */
public class HwNotchSizeUtil {

    public static boolean hasNotch = false;
    /** {width, height} in pixels. */
    public static int[] notchSize = {0, 0};

    public static boolean hasNotchInScreen() {
        return hasNotch;
    }

    public static int[] getNotchSize() {
        return notchSize;
    }
}
