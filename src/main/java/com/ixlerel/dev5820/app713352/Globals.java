/*
 * Answers two questions about the device screen from the context's resources: whether it counts as
 * a tablet, and how wide it is when held upright.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts about the device screen.
 */
public final class Globals {

    private Globals() {
    }

    /**
     * A tablet has a smallest screen width of at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the narrower side in dp, so rotating the device does not change
        // the answer.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The width of the screen held upright, that is its narrower side, in pixels. It does not
     * change with rotation, so columns keep their upright width and a tablet on its side gets
     * more of them.
     */
    public static int getScreenWidth(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 x 1920 screen gives 1080 in portrait and in landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
