/*
 * Keeps banner behaviour settings: AnimationStyle holds the int codes for how a banner leaves the
 * screen, and AutoDismiss reads from the default shared preferences whether banners dismiss
 * themselves.
 */
package com.ixlerel.dev5820.app713352;

import android.app.Activity;
import android.preference.PreferenceManager;

/**
 * How banners leave the screen.
 */
public final class BannerSettings {

    private BannerSettings() {
    }

    /**
     * Animation styles for AnimatedBanner.show; compile-time constants so they can be switch cases.
     */
    public static final class AnimationStyle {

        /**
         * The banner stays.
         */
        public static final int NONE = 0;
        /**
         * The banner slides out downwards after a delay.
         */
        public static final int SLIDE_DOWN = 1;
        /**
         * The banner slides out upwards after a delay.
         */
        public static final int SLIDE_UP = 2;

        private AnimationStyle() {
        }
    }

    /**
     * Whether banners dismiss themselves, a default shared preference that is on unless set off.
     */
    public static final class AutoDismiss {

        /**
         * Package-private so code in this package can write the same key the reader checks.
         */
        static final String PREFERENCE_KEY = "banner_auto_dismiss";

        private AutoDismiss() {
        }

        public static boolean isEnabled(Activity activity) {
            // A missing key reads as true, so auto-dismiss is on until something stores false.
            return PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(PREFERENCE_KEY, true);
        }
    }
}
