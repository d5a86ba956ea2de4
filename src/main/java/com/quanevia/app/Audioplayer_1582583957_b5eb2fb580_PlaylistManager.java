/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each result through in-process local broadcasts. Each step records
 * its progress in the status field and in private SharedPreferences, so the static queries can
 * read it from any Context without a reference to the service. A playlist that loads or expands is
 * kept in the static loadedPlaylist, which EXPAND uses as its template and SAVE writes out, so
 * LOAD must come before either of them. A CANCEL intent is caught in onStartCommand on the main
 * thread. It marks the current loader and expander cancelled, and onHandleIntent checks those
 * flags between its steps.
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

public class Audioplayer_1582583957_b5eb2fb580_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.quanevia.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_ID = "com.quanevia.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_ID = "com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_ID = "com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_ID = "com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.quanevia.app.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.broadcast.ERROR";

    private static final String PREFS_NAME = "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile loader;
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; it is set by broadcastPlaylistLoaded, broadcastPlaylistExpanded and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1582583957_b5eb2fb580_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started through this
        // intent accepts a file of any age; the one-day default in onHandleIntent applies only
        // when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    public Audioplayer_1582583957_b5eb2fb580_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1582583957_b5eb2fb580_PlaylistManager");
    }


    /**
     * Returns null when the file is stale, missing or unreadable. A cancelled load also returns
     * null but leaves the status at LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so time spent loading does not add to the age.
                // Example: a max age of 86,400,000 (one day) and a timestamp two days before
                // loadTime give an age of 172,800,000, so the status becomes STALE and null is
                // returned; a timestamp after loadTime gives a negative age, which is also STALE.
                final long loadTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    final long age = loadTime - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only after a fresh load; the broadcast is sent
                        // later from onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass; it gives a missing file its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
        {
            // A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefix()
    {
        // The ACTION_ and BROADCAST_ names and PREFS_NAME begin with this string; the EXTRA_ keys
        // do not.
        return "com.quanevia.app.Audioplayer_1582583957_b5eb2fb580.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING
        // below without touching any file.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader is kept in the field so a cancel or onDestroy can reach it; onDestroy
            // leaves its state alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                // This early return keeps a successful save from falling through to the error
                // status below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached both for rejected arguments and after an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Every status change is written through to preferences, so readStatus and the is… queries
        // see it from other components.
        storeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously on the calling thread, which for setStatus is the
                // worker thread.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which step failed, so setStatus must run before each
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        // These checks read the stored value, not the field, so they work from any Context with no
        // reference to the running service.
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so every broadcast method can
        // rely on broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // When the service is destroyed, an unfinished read or write is marked cancelled; while
        // status is SAVING the loader's state is left as it is.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
        {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true from the start of the request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms; it is computed as an int
                // and widened to long.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 1 * 24 * 60 * 60 * 1000); // 1 day

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Only report the result if loading was not cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    // This overrides any status loadPlaylist set, including FRESH when the flag
                    // was raised after the file had been read.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (playlist != null)
                {
                    broadcastPlaylistLoaded(playlist, filename);
                }
                else
                {
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
                    // tells receivers why nothing was loaded.
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static playlist left by an earlier LOAD or EXPAND; if there is none,
                // expansion fails at once.
                final Playlist templatePlaylist = loadedPlaylist;
                if (templatePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);

                    return;
                }

                final String templatePlaylistId = templatePlaylist.id;

                // All four IDs must be supplied: the default 0 names no resource, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
                final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename other than ""; a null filename passes
                // this check, and savePlaylist then sets ERROR_SAVING.
                final boolean save =
                        !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist result;
                // A cancel that arrived before this point stops the work before any resource
                // arrays are read.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, templatePlaylistId);

                    return;
                }
                else
                {
                    result = generateTracks(templatePlaylist, filesResId, titlesResId, descrsResId, typesResId);
                }

                // The expander may have been cancelled while the tracks were generated
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, templatePlaylistId);

                    return;
                }

                if (result != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before the broadcast, and the broadcast stores the
                    // result as loadedPlaylist, so a later SAVE writes the expanded playlist.
                    AudioService.onPlaylistExpanded(result);

                    broadcastPlaylistExpanded(result);

                    if (save) {
                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(result, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, templatePlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever loadedPlaylist holds, which is the last loaded or expanded
                // playlist; if it is null, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is stored before the broadcast is sent, so a receiver that calls
            // getLoadedPlaylist finds it.
            loadedPlaylist = playlist;

            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

            loadedPlaylist = playlist;

            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(resultIntent);
        }
    }

    private Playlist generateTracks(final Playlist playlist, int filesResId, int titlesResId, int descrsResId, int typesResId)
    {
        final Resources resources = getResources();
        if (resources != null)
        {
            // The expander is kept in the field so onStartCommand and onDestroy can cancel it
            // while the tracks are built.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null)
            {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descrs = resources.getStringArray(descrsResId);
                final String[] types = resources.getStringArray(typesResId);

                // Only the tracks come from resources; these fields are copied from the template,
                // and its id and name go to the expander constructor.
                expander.description = playlist.description;
                expander.imageName = playlist.imageName;
                expander.author = playlist.author;
                expander.genre = playlist.genre;

                return expander.addTracks(files, titles, descrs, types).build();
            }
        }

        // Null is returned when getResources gives null, and onHandleIntent reports that as
        // ERROR_EXPANDING.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread while onHandleIntent may be in the middle of a step
                // on the worker; the flags set here are checked between steps there.
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stop the service once cancelled
                stopSelf();
            }
        }

        // The cancel intent still goes to super and is queued, but onHandleIntent has no branch
        // for ACTION_CANCEL, so nothing more happens with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
