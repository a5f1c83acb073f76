/*
 * Joins four static Build fields with commas into one string, e.g. "m,b,h,d" for those four
 * values.
 */
package com.obdano.optimization.util;

import android.content.Context;
import android.os.Build;

public class UserUtil {

    /**
     * The device's hardware as manufacturer, board, hardware and device, comma-separated.
     */
    public static String getHardWareInfo(Context context) {
        return Build.MANUFACTURER + "," + Build.BOARD + "," + Build.HARDWARE + "," + Build.DEVICE;
    }
}
