/*
 * Static helpers that read values out of Android themes. They resolve attributes against a
 * context's theme, build a derived theme with a style laid over it, and pick foreground and dimmed
 * colors from a theme's text colors. resolveResourceId and resolveColor follow references through
 * resolveAttribute, while the two color getters go through obtainStyledAttributes in readColor.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and resource ids from themes.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the context's theme gives the attribute, or 0 when the theme leaves it unset
     * or sets a plain value.
     */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // With resolveRefs true a chain of references is followed to its end; resourceId is 0 when
        // the final value is a literal, such as a hard-coded color.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the style applied on top, so an overlay such as a toolbar theme
     * keeps everything it does not set.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        final Resources.Theme theme = context.getResources().newTheme();
        // Copying the context's theme first means the new theme starts from everything that theme
        // already resolves; without setTo it would hold only the style's attributes.
        theme.setTo(context.getTheme());
        // Passing force as true lets the style's attributes replace ones already in the copied
        // theme.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's android:textColorPrimary, black when the theme does not set it.
     */
    public static int getForegroundColor(Resources.Theme theme) {
        return readColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * The active color with the alpha of the theme's android:textColorSecondary. When that alpha
     * is missing or equals the active one, half the active alpha is used, so the two differ.
     */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        final int activeAlpha = Color.alpha(activeColor);
        // The active color is the fallback, so a theme without textColorSecondary lands in the
        // equal-alpha case below.
        int alpha = Color.alpha(readColor(theme, android.R.attr.textColorSecondary, activeColor));
        if (alpha == activeAlpha) {
            // Example: an active 0xFF000000 (alpha 255) with a secondary alpha of 255 gives alpha
            // 127, so the result is 0x7F000000.
            alpha = activeAlpha / 2;
        }
        // The mask keeps the active color's red, green and blue, and the shift puts the chosen
        // alpha in the top byte.
        return (activeColor & 0x00ffffff) | (alpha << 24);
    }

    /**
     * The color the context's theme gives the attribute, directly or through a color resource;
     * 0 when it is unset.
     */
    public static int resolveColor(Context context, int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A literal color such as #80FF0000 already arrives in data as ARGB.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        if (value.resourceId != 0) {
            // Otherwise the attribute points at a color resource, possibly a selector, whose
            // default color ContextCompat reads.
            return ContextCompat.getColor(context, value.resourceId);
        }
        return 0;
    }

    /**
     * A color state list yields its default color.
     */
    private static int readColor(Resources.Theme theme, int attr, int defaultColor) {
        final TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
