/*
 * Static, non-instantiable accessor that reads the player type stored under player_type in the
 * default shared preferences.
 */
package com.mivorio.dev230101.app279713;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the app's default preferences.
 */
final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {}

    /**
     * STREAM unless the setting names another PlayerType.
     */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        // The stored string must match a PlayerType constant exactly; valueOf throws
        // IllegalArgumentException for any other name.
        return PlayerType.valueOf(name);
    }
}
