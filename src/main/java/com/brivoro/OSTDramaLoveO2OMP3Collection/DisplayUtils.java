/*
 * Gives two screen facts read from the context: whether the configuration's size class is large or
 * above, and the default display's width in pixels.
 */
package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen facts the grid layout sizes its columns by.
 */
public class DisplayUtils {
    /**
     * Whether the screen is in the large size class or bigger.
     */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps the size class bits, whose values rise from small to normal to large to
        // xlarge, so large and xlarge both pass.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The window's width in pixels, from the default display's metrics.
     */
    @SuppressWarnings("deprecation")
    public static int getWindowWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
        return metrics.widthPixels;
    }
}
