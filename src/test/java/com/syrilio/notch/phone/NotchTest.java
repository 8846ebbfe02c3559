/*
 * Checks each notch detector against the device state it reads: HwNotchSizeUtil's static fields
 * for Huawei, FtFeature's feature bits for Vivo, and the framework's cutout string for Samsung.
 * setUp clears those statics because they outlive each test, and reads the status bar height that
 * the Vivo and Samsung results are compared with.
 */
package com.syrilio.notch.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.FtFeature;

import com.huawei.android.util.HwNotchSizeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotchTest {

    private Context context;
    private int statusBar;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        // Robolectric's framework resources define status_bar_height, and vivoNotchIsStatusBarHigh
        // asserts that it is above 0 so the equality checks mean something.
        statusBar = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
        HwNotchSizeUtil.hasNotch = false;
        HwNotchSizeUtil.notchSize = new int[] {0, 0};
        FtFeature.features = 0;
    }

    @Test
    public void commonScreenHasNoNotch() {
        assertFalse(new CommonScreen().isNotchScreen(context));
        assertEquals(0, new CommonScreen().getNotchHeight(context));
    }

    @Test
    public void huaweiHeightIsTheSizesSecondValue() {
        HwNotchSizeUtil.hasNotch = true;
        HwNotchSizeUtil.notchSize = new int[] {324, 80};
        assertTrue(new HuaWeiNotchScreen().isNotchScreen(context));
        assertEquals(80, new HuaWeiNotchScreen().getNotchHeight(context));
    }

    @Test
    public void huaweiWithoutNotchIsZeroWithoutAskingTheSize() {
        // A size is set but hasNotch stays false, so a height of 0 shows the size is only used
        // once a notch is reported.
        HwNotchSizeUtil.notchSize = new int[] {324, 80};
        assertFalse(new HuaWeiNotchScreen().isNotchScreen(context));
        assertEquals(0, new HuaWeiNotchScreen().getNotchHeight(context));
    }

    @Test
    public void vivoNotchIsStatusBarHigh() {
        assertEquals(0, new VivoNotchScreen().getNotchHeight(context));
        FtFeature.features = 0x20;
        assertTrue(new VivoNotchScreen().isNotchScreen(context));
        assertTrue(statusBar > 0);
        assertEquals(statusBar, new VivoNotchScreen().getNotchHeight(context));
        // A null context gives false rather than an exception.
        assertFalse(new VivoNotchScreen().isNotchScreen(null));
    }

    @Test
    public void samsungCutoutComesFromTheFrameworkString() {
        SamsungPunchHoleScreen samsung = new SamsungPunchHoleScreen();
        assertFalse(samsung.isNotchScreen(context));
        assertEquals(0, samsung.getNotchHeight(null));
        Resources real = context.getResources();
        int spec = real.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        // Robolectric configures no cutout spec, so this Resources subclass returns a small square
        // path for that one id and defers every other lookup; the ContextWrapper passes it to the
        // detector.
        Resources withCutout = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == spec ? "M 0,0 H 40 V 40 H 0 Z" : super.getString(id);
            }
        };
        Context phone = new ContextWrapper(context) {
            @Override
            public Resources getResources() {
                return withCutout;
            }
        };
        assertTrue(samsung.isNotchScreen(phone));
        // Once a cutout is reported, the height is the status bar height, not the 40 of the path.
        assertEquals(statusBar, samsung.getNotchHeight(phone));
    }
}
