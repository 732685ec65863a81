package com.caldedex.jaipongdangdut;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the device's screen.
 */
public class ScreenUtils {

    /**
     * Whether the screen is of a phone's size (small or normal), not a tablet's.
     */
    public static boolean isPhone(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
