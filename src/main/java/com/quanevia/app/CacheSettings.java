/*
 * Reads the two cache options from the default shared preferences and checks the cache directory.
 * Every method reads the static context, which must be set before any call.
 */
package com.quanevia.app;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The audio cache's settings: the two user options, kept in the app's default preferences, and
 * whether the cache storage can be used.
 */
public class CacheSettings {

    /** The application context, set by AudioCacheService.onCreate. */
    static Context context;

    /**
     * @return whether downloaded files are kept in the cache (preference "caching_enabled")
     */
    public static boolean isCachingEnabled() {
        // An unset preference counts as true, so caching is on by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("caching_enabled", true);
    }

    /**
     * @return whether queued downloads are started again by themselves (preference
     *         "auto_download_enabled")
     */
    public static boolean isAutoDownloadEnabled() {
        // This one is also true while the preference has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_download_enabled", true);
    }

    /**
     * @return whether the cache storage, the app's cache directory, is usable
     */
    public static boolean isCacheAvailable() {
        // False when the cache directory is missing or its path is not a directory.
        return context.getCacheDir().isDirectory();
    }
}
