package com.alvifen.sihr;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.Locale;

/**
 * Reads the player settings from the app's default preferences, the file that the preference
 * screens write.
 */
public final class PodcastPreferences {
    /** The key of the player type, stored as the name of a PlayerType constant. */
    public static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /**
     * The stored player type; STREAM when none is stored or the stored value names no constant.
     */
    public static PlayerType getPlayerType(Context context) {
        if (context == null) {
            return PlayerType.STREAM;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) {
            return PlayerType.STREAM;
        }
        String value;
        try {
            value = prefs.getString(PLAYER_TYPE, null);
        } catch (ClassCastException e) {
            // Another type stored under the key counts as nothing stored.
            value = null;
        }
        if (value == null || value.trim().length() == 0) {
            return PlayerType.STREAM;
        }
        try {
            return PlayerType.valueOf(value.trim().toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
