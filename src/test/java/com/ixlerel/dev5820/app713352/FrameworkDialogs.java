/*
 * Hands managed dialogs back from Robolectric's ShadowActivity to Activity's own code. Each
 * @Implementation method runs in place of the Activity method. The Framework reflector's @Direct
 * methods then call the real method on realActivity, skipping the shadow, so showDialog(int) goes
 * through showDialog(int, Bundle) with a null Bundle.
 */
package com.ixlerel.dev5820.app713352;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * The host's part, for every test (robolectric.properties names it): Robolectric's ShadowActivity
 * keeps managed dialogs its own way (removeDialog does not dismiss, a dialog shown again is not
 * prepared again, none is saved for recreation); this hands them back to the framework's code.
 */
@Implements(Activity.class)
public class FrameworkDialogs extends ShadowActivity {

    @ForType(Activity.class)
    interface Framework {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);
    }

    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return Reflector.reflector(Framework.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        Reflector.reflector(Framework.class, realActivity).removeDialog(id);
    }
}
