/*
 * Stand-in for the ad service. It shows nothing: no ad is requested and the ad layout stays empty.
 */
package com.ixlerel.dev5820.app713352;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Leaves the layout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Nothing to refresh.
     */
    public static void onRestart() {
    }
}
