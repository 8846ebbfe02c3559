package com.syrilio.notch.phone;

import android.content.Context;

/**
 * 各种机型刘海屏参数接口
 */
public interface INotchSupport {

    /**
     * 刘海屏高度
     */
    int getNotchHeight(Context context);

    /**
     * 是否刘海屏
     */
    boolean isNotchScreen(Context context);
}
