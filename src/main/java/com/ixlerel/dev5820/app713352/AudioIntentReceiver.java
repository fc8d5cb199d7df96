/*
 * Receives broadcasts but takes no action on them, because onReceive has an empty body.
 */
package com.ixlerel.dev5820.app713352;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
