/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistFile, expand intents add tracks from string-array resources to the current
 * playlist through Playlist.PlaylistExpander, and save intents write the current playlist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which the static readStatus helpers query from other components. Outcomes go
 * out as local broadcasts carrying the filename, playlist id or status name. The last playlist
 * lives in a static field, so expand and save need an earlier successful load, expand or
 * setCurrentPlaylist call. Cancel intents skip the queue in onStartCommand and flag the loader and
 * expander that the worker checks.
 */
package com.quanevia.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** An {@link IntentService} subclass that loads, expands and saves playlists and reports
 * the outcome through local broadcasts.
 * <P>
 * Use the {@link #createLoadIntent(Context, String)} factory method
 * to create intents that load a playlist.
 */
public class Audio601545_PlaylistManager extends IntentService {

    /**
     * Broadcast actions share one prefix; receivers must register their filters with these full
     * suffixed names.
     */
    private static final String BROADCAST_ACTION_PREFIX =
            "com.quanevia.app.Audio601545.PlaylistManager.broadcast";
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + ".ERROR";

    /**
     * Actions are matched with equals in onHandleIntent and onStartCommand; an intent with any
     * other action is ignored.
     */
    private static final String ACTION_PREFIX =
            "com.quanevia.app.Audio601545.PlaylistManager.action";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
     * must use these constants rather than rebuild the names.
     */
    private static final String EXTRA_PREFIX =
            "com.quanevia.app.PlaylistManager";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Name of the private preferences file holding the last status; getPackagePrefix also derives
     * its result from it.
     */
    private static final String PREFERENCES_NAME = "com.quanevia.app.Audio601545.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; load and save replace loader each time, expand replaces expander.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and not cleared in this class; the load branch checks it after
     * loading, the expand branch before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** the most recent playlist */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /** Static factory method to create an {@link Intent} for starting
     * this,  using the provided parameters.
     *
     * @see Intent
     * @param context
     * @param filename
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Puts a maximum age of 0, which load treats as no age limit, so intents from this factory
        // never use the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio601545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio601545_PlaylistManager() {
        // The name is given to IntentService, which uses it for its worker thread.
        super(Audio601545_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, before any intent reaches onHandleIntent, so every broadcast
        // method can rely on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abandons a read or write still in progress, except while the status says SAVING, so a
        // save the status reports as running is left alone.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        // An expansion that is pending or running is cancelled so it does not outlive the service.
        if (expander != null
                && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions and broadcasts their outcome.
     *
     * @see Audio601545_PlaylistManager#load(String, long)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: validate the filename, load, then report cancellation, a null result or
            // success, in that order.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default, 1000 * 60 * 60 * 24 = 86,400,000 ms, applies only when the
                // extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24L);
                // A null or empty filename fails before any loader is created; the error broadcast
                // carries ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = load(filename, maxAgeMillis);
                // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                // through the error broadcast rather than a not-loaded broadcast.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist == null) {
                    // broadcast that the playlist could not be loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why loading produced nothing: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                // broadcast that the playlist was loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success, so a failed or stale load leaves the
                // previous playlist in place.
                currentPlaylist = loadedPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: works on the current playlist, not on a file, and needs one
                // string-array resource id each for files, titles, descriptions and track types.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = playlist.id;
                // Each id defaults to 0 when its extra is absent, so callers must supply all four.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a missing filename passes this test, and
                // save then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(playlistFilename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field rather than a local so a cancel arriving on the main
                        // thread can reach this expander.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] fileList = resources.getStringArray(filesResId);
                            String[] titleList = resources.getStringArray(titlesResId);
                            String[] descriptionList = resources.getStringArray(descriptionsResId);
                            String[] trackTypeList = resources.getStringArray(trackTypesResId);
                            // now override the other audio properties with the current values
                            Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.volume = playlist.volume;
                            currentExpander.shuffleMode = playlist.shuffleMode;
                            currentExpander.repeatMode = playlist.repeatMode;
                            currentExpander.autoplay = playlist.autoplay;
                            // The four arrays are passed side by side to addTracks, and build
                            // produces the new playlist.
                            expandedPlaylist = currentExpander.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                }
                // Reports with the old id, since a cancelled expansion has no new playlist to
                // name.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast goes out
                    // and before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // broadcast that the playlist was expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // The save runs on this same worker thread and sets SAVING, then SAVED or
                        // ERROR_SAVING, broadcasting its own result.
                        if (saveAfterExpanding)
                            save(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; when it is null, save sets ERROR_SAVING
                // and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                save(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancellation as soon as it arrives instead of queuing it
     * behind the work in progress.
     *
     * @see IntentService#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Acting here, on the main thread, lets a cancel reach work that onHandleIntent is
            // still running, instead of waiting in the queue behind it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf with no start id stops the service whatever other start requests it has
                // received.
                stopSelf();
            }
        }
        // super still queues the intent, so a cancel also reaches onHandleIntent, whose cancel
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Attempts to load the playlist from disk.
     *
     * @param filename (prefix) of the playlist, i.e. its name.
     * @param maxAgeInMillis > 0 only loads files younger than milliseconds. 0 ignores this.
     * @return the loaded playlist, or null if it could not be loaded
     * or is older than allowed
     */
    private Playlist load(final String filename, final long maxAgeInMillis) {
        Playlist playlist = null;
        // Assigned to the field before loading so a cancel or onDestroy can mark it CANCELLED
        // mid-read.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Captured before the read, so the file's age is measured from when loading began.
                final long systemTime = System.currentTimeMillis();
                loader.load(this, filename);
                // A failure sets ERROR_LOADING; a cancel returns null without changing status, and
                // onHandleIntent then sets CANCELLED_LOADING.
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled()
                        || loader.isFailed())
                    return null;
                // With maxAge 86,400,000 and a file written 90,000,000 ms before the load began,
                // age exceeds the limit and the result is STALE; a timestamp later than the start
                // gives a negative age, also STALE; maxAge 0 skips both checks.
                final long fileAgeInMillis = systemTime - loader.timestamp;
                if (maxAgeInMillis > 0
                        && (fileAgeInMillis < 0
                        || fileAgeInMillis > maxAgeInMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is set only after the playlist is created, and AudioService gets it before
                // onHandleIntent broadcasts.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // hand the loaded playlist to AudioService
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers compare the persisted status, not the field, so they answer for other
     * components and contexts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getPackagePrefix() {
        // Returns the preferences name followed by a dot, for building keys under the same prefix.
        return PREFERENCES_NAME + '.';
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before persisting because broadcasts read the field right after this
        // returns.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // we want this to persist between invocations of the program, so we store it the sharedPreferences
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call that starts after setStatus
                // returns sees the new value; it blocks only the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the status name; the filename and old playlist id are added only when
     * non-null, so receivers must test for them.
     */
    private void broadcastError(String filename, String oldId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (oldId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename lets receivers match the confirmation to the save they asked for.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        // Static and unsynchronized: the worker thread and callers on other threads share this one
        // reference.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /** Saves the playlist to disk */
    private void save(final Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename ends with ERROR_SAVING and an error
        // broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds the save, so a cancel intent can mark it, while onDestroy
        // leaves it alone as long as the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
