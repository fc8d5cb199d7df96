/*
 * Reads the chosen player type from the app's default shared preferences under the key
 * PLAYER_TYPE.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default preferences.
 */
public final class PodcastPreferences {

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        // The default only covers a missing key; a stored string that names no PlayerType constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
