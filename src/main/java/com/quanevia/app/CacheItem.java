/*
 * Holds one track's cache state, whether its file is kept, where the file lies, and a number set
 * by the screens. empty() returns one shared instance for entries that are absent.
 */
package com.quanevia.app;

/**
 * One entry of an audio cache index (AudioCacheMap), keyed by the track's URI.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService, and playback states set by the screens.
     */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * One object is shared by every caller of empty(), so a change to its fields is seen by all of
     * them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is in the cache. */
    public boolean cached;
    /** Path of the downloaded file. */
    public String fileName = "";
    /** Number set by the screens for this track (reset to 0 with its position). */
    public int itemNumber;

    /**
     * @return the shared item standing for "not in the cache"
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
