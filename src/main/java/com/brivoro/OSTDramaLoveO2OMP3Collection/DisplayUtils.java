package com.brivoro.OSTDramaLoveO2OMP3Collection;

import android.content.Context;

// PLACEHOLDER: to be written (issue 6)
public class DisplayUtils {
    static boolean isLargeScreen(Context c) {
        return false;
    }

    static int getWindowWidth(Context c) {
        return 0;
    }
}
