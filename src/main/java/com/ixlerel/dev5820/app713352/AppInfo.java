/*
 * Finds the application's label, either from its string resource id or, when the manifest gives a
 * literal label, from the package manager.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;

/**
 * The application's label.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the application label, 0 when the label is not a resource.
     */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, or the package manager's label for the application when the
     * id is 0.
     */
    public static String getLabel(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        // This path covers a label written as plain text in the manifest, which has no resource
        // id.
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
