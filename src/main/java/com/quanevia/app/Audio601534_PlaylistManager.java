/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast whose extras carry the filename, the playlist id or the status
 * name. LOAD reads a stored playlist, rejects it when older than the requested maximum age, and
 * publishes it as the static current playlist. EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's URLs and may save it afterwards, while SAVE writes the
 * current playlist out, so both need a current playlist from an earlier LOAD or from
 * setCurrentPlaylist. Every step records its PlaylistStatus in a field and in shared preferences,
 * which the static read helpers poll from other components. CANCEL is handled on the main thread
 * in onStartCommand by flagging the volatile fields that the worker checks after loading or
 * expanding.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the results through local broadcasts.
 */
public class Audio601534_PlaylistManager extends IntentService
{
    /**
     * Mirrors the status last persisted by setStatus; error and not-loaded broadcasts read its
     * name at send time.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from the main thread in onStartCommand and read on the worker thread, hence volatile;
     * the shown code only ever sets it to true.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field, not a local, so that onStartCommand and onDestroy can mark an in-progress
     * read or write as cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed one for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;

    public Audio601534_PlaylistManager()
    {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio601534_PlaylistManager");
    }

    /**
     * Returns an intent to use for loading a playlist asynchronously.
     *
     * @param context This should be your service or activity.
     * @param filename The name of the file in which the playlist is stored.
     *
     * @return The intent to start the PlaylistManager service with.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.quanevia.app.Audio601534.PlaylistManager.action.LOAD", null,
                        context, Audio601534_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra the
        // 24-hour default in onHandleIntent would apply.
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because every broadcast path in onHandleIntent and the save helpers uses
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.quanevia.app.Audio601534.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted before any work so that isLoading already reports true while the file
                // is being read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
                // The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
                // absent.
                long maxAge = intent.getLongExtra(
                        "com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000L);
                Playlist playlist = null;
                // A null or empty filename gives ERROR_LOADING; for null the error broadcast
                // carries no FILENAME extra.
                if ((filename != null) && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // Checked before the null result, so a read interrupted by CANCEL, which also
                // returns null, is reported as CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                    || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                else if (playlist == null)
                {
                    // Here the status set by loadPlaylist, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, tells receivers why nothing was loaded.
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", status.name());
                    bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(bIntent);
                    return;
                }
                if (playlist != null)
                {
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so that a receiver calling getCurrentPlaylist
                    // sees the new playlist; the status is already FRESH from loadPlaylist.
                    currentPlaylist = playlist;
                    bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
                    bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                    broadcaster.sendBroadcast(bIntent);
                }
                return;
            }
            else if ("com.quanevia.app.Audio601534.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId;
                // Expansion works from the current playlist, so a LOAD or setCurrentPlaylist must
                // have run earlier in this process.
                Playlist inPlaylist = getCurrentPlaylist();
                Playlist outPlaylist = null;
                boolean writeToCache = false;
                String cacheFile;
                if (inPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                else
                {
                    playlistId = inPlaylist.id;
                }
                // The caller must supply all four resource ids: 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId =
                        intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId =
                        intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId =
                        intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId =
                        intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                cacheFile = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
                // Saving is requested only when the FILENAME extra is not empty; with the extra
                // missing the flag is still read, and savePlaylist then reports ERROR_SAVING.
                if (!("".equals(cacheFile)))
                {
                    writeToCache = intent.getBooleanExtra(
                            "com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (!cancelled)
                {
                    if (inPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Stored in the field so that a CANCEL or onDestroy on the main thread
                            // can stop addTracks or build.
                            expander = new Playlist.PlaylistExpander(inPlaylist.id,
                                            inPlaylist.name);
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            if (expander != null)
                            {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the input playlist's base URL, context path, playlist
                                // URL and cache directory over to the expanded playlist.
                                expander.baseUrl = inPlaylist.baseUrl;
                                expander.contextPath = inPlaylist.contextPath;
                                expander.playlistUrl = inPlaylist.playlistUrl;
                                expander.cacheDirUrl = inPlaylist.cacheDir;
                                outPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, inPlaylist.id);
                    return;
                }
                // A cancel that arrives during addTracks or build discards the built playlist,
                // even if it is not null.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
                if (outPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // broadcast is sent.
                    AudioService.onPlaylistExpanded(outPlaylist);
                    Intent bIntent = new Intent();
                    bIntent.setAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so that receivers fetching the playlist by
                    // getCurrentPlaylist get the expanded one.
                    currentPlaylist = outPlaylist;
                    bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID",
                                    outPlaylist.id);
                    broadcaster.sendBroadcast(bIntent);
                    if (writeToCache)
                    {
                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        savePlaylist(currentPlaylist, cacheFile);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }
            }
            else if ("com.quanevia.app.Audio601534.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                String cacheFile = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, cacheFile);
            }
            else if ("com.quanevia.app.Audio601534.PlaylistManager.action.CANCEL".equals(action))
            {
                // service was requested to cancel
            }
        }
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename; those missing or an
     * IOException all end in ERROR_SAVING and an error broadcast, while success returns early with
     * SAVED.
     */
    private void savePlaylist(Playlist playlist, String cacheFile)
    {
        if (playlist != null && cacheFile != null && !"".equals(cacheFile))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try
            {
                playlistFile.save(this, cacheFile);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSavedBroadcast(cacheFile);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(cacheFile, null);
    }

    /**
     * Callers set the status first, because the STATUS extra is read from the field here; null
     * arguments are left out of the intent.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent bIntent = new Intent();
        bIntent.setAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.ERROR");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(bIntent);
    }

    private void sendPlaylistSavedBroadcast(String cacheFile)
    {
        Intent bIntent = new Intent();
        bIntent.setAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_SAVED");
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", cacheFile);
        broadcaster.sendBroadcast(bIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent; the CANCEL intent is still passed on and later reaches
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            if ("com.quanevia.app.Audio601534.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any file access or
                // expansion still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A file is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled by destruction.
        if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.isReading() || playlistFile.isWriting()))
        {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Null until a LOAD, an EXPAND or setCurrentPlaylist has stored a playlist in this process.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when it was read and is fresh; every other outcome returns null
     * and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before the read, so time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read returns null without changing the status, so the caller's cancel
                // check decides what gets reported; a failed one sets ERROR_LOADING.
                if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) return playlist;
                long playlistAge = now - playlistFile.timestamp;
                // A negative age, a timestamp later than now, counts as stale too. Example:
                // maxAge 86,400,000 and a save 25 hours ago give an age of 90,000,000, which is
                // STALE.
                if ((maxAge > 0) && ((playlistAge < 0)
                                || (playlistAge > maxAge)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // Only a fresh file is turned into a playlist, which is then marked FRESH and
                // handed to AudioService.
                playlist = playlistFile.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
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

    /**
     * Counts EXPANDING as loading too, so callers see the whole load-and-expand sequence as busy.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can query it, even
     * when no service instance exists; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.quanevia.app.Audio601534.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(
                            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory copy used by broadcasts and the persisted copy used by readStatus
     * together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(
                "com.quanevia.app.Audio601534.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus already
                // sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * Matches the action and broadcast names only; the extras use the different prefix
     * "com.quanevia.app.PlaylistManager.extra.".
     */
    public static String getActionPrefix()
    {
        return "com.quanevia.app.Audio601534.PlaylistManager.";
    }

    /**
     * Lets other code provide the playlist that EXPAND and SAVE work on without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist  = playlist;
    }

}
