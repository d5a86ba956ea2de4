/*
 * A fixed player choice; the context parameter is unused, so no stored preference is read.
 */
package com.quanevia.app;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {

    /**
     * The player the screens use. AudioService is the only one, so this is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
