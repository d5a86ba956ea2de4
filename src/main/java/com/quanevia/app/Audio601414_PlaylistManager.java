/*
 * Runs playlist load, expand and save requests on a single worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Every status change is kept in a volatile
 * field and also committed to private SharedPreferences under "STATUS", so static helpers can read
 * the state from any context without a service instance. The working playlist is held in a static
 * field: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file. A CANCEL intent
 * is acted on in onStartCommand on the main thread, which marks the in-flight loader or expander
 * as cancelled. The worker thread checks those marks after each step. AudioService is told about
 * every loaded and expanded playlist before the matching broadcast goes out.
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

public class Audio601414_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers through the static
     * getter and setter.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcast extras take the status name from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The in-flight jobs, kept in fields so the main thread can cancel them from onStartCommand or
     * onDestroy.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a CANCEL arrives every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast helper depends on it, so they must not run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio601414_PlaylistManager() {

        // Names the worker thread on which onHandleIntent runs.
        super("Audio601414_PlaylistManager");

    }

//ACTION_LOAD: load a playlist from a file, with no age limit.
    static Intent createLoadIntent(Context ctx, String filename) {

        // An explicit intent aimed at this service. The zero max age disables the age check, so
        // any saved file is accepted however old it is.
        Intent intent = new Intent("com.quanevia.app.Audio601414.PlaylistManager.action.LOAD",
                null,
                ctx,
                Audio601414_PlaylistManager.class);

        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    /**
     * Returns the playlist only when the file loaded without cancel or failure and passed the age
     * test; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {

            try {

                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A cancelled load returns null and leaves the status at LOADING; a failed one
                // ends as ERROR_LOADING.
                if (!playlistLoader.isCancelled()
                        && !playlistLoader.isFailed()) {

                    long age = now - playlistLoader.timestamp;

                    // Example: a max age of 86400000 and a file stamped two days earlier give an
                    // age of 172800000, so the status becomes STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {

                        result = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);

                    } else {

                        setStatus(PlaylistStatus.STALE);

                    }

                } else if (playlistLoader.isFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return result;

    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component in
     * the process even when this service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {

        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING) {

            result = true;

        }

        return result;

    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)) {

            result = true;

        }

        return result;

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        boolean result = false;
        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)) {

            result = true;

        }

        return result;

    }

    static void setCurrentPlaylist(Playlist p) {

        currentPlaylist = p;

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * Returns UNKNOWN when no status has been saved yet; valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.quanevia.app.Audio601414.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            if (prefs.contains("STATUS")) {

                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(name);

            }

        }

        return result;

    }

    /**
     * Shared prefix of every action and broadcast name used by this service.
     */
    public static String getActionPrefix() {

        return "com.quanevia.app.Audio601414.PlaylistManager.";

    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = this.getSharedPreferences("com.quanevia.app.Audio601414.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to send its broadcast.
                editor.commit();

            }

        }

    }

    /**
     * A null source, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast, as does an IOException during the write.
     */
    private void savePlaylist(Playlist source, String filename) {

        boolean result = false;

        if (   (source != null)
                && (filename != null)
                && (!"".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistFile(source);

            try {

                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                result = true;

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        if (!result) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }

    }

    /**
     * Updates the field first and then the stored copy, so broadcasts built afterwards and
     * getStatus callers both see the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        this.saveStatus("STATUS", status);

    }

    /**
     * Carries the current status so receivers can tell which kind of failure or cancellation
     * happened.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {

            intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);

        }

        if (playlistId != null) {

            intent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        }

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);

    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so a CANCEL takes effect at once
     * instead of waiting behind the running request.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        if ((intent != null)
                && "com.quanevia.app.Audio601414.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (playlistLoader != null) {

                // Marks the loader as cancelled, so isCancelled reports it when the worker thread
                // checks after load returns.
                playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;

            }

            if (playlistExpander != null) {

                playlistExpander.cancel();

            }

            this.stopSelf();

        }

        // The CANCEL intent is still queued, and it later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {

//NB cancel any current processing, but leave the loader alone while a file is being written.
        if (status != PlaylistStatus.SAVING) {

            if (playlistLoader != null) {

                if ((playlistLoader.isReading())
                        || (playlistLoader.isWriting())) {

                    playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;

                }

            }

        }

        if (playlistExpander != null) {

            if ((playlistExpander.isPending())
                    || (playlistExpander.isRunning())) {

                playlistExpander.cancel();

            }

        }

        super.onDestroy();

    }

    /**
     * Called on the worker thread for each queued intent in turn, so two requests never run at the
     * same time within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.quanevia.app.Audio601414.PlaylistManager.action.LOAD".equals(action)) {

                Playlist playlist = null;

                // LOADING is set before the filename is checked, so a missing filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
                // default max age: one day
                long maxAge = intent.getLongExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((filename != null)
                        && (!"".equals(filename))) {

//NB a max age of 0 or less disables the age check.
                    playlist = loadPlaylist(filename, maxAge);

                    if (   cancelled
                            || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        if (playlist != null) {

                            // The static playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new one.
                            Intent loadedIntent = new Intent();

                            loadedIntent.setAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            loadedIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(loadedIntent);

                        }

                    } else {

                        Intent notLoadedIntent = new Intent();

                        notLoadedIntent.setAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                }

            } else if ("com.quanevia.app.Audio601414.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist unexpanded = getCurrentPlaylist();

                if (unexpanded != null) {

                    // The id is kept so that error broadcasts can name the playlist even when
                    // expansion produced nothing.
                    String id = unexpanded.id;

                    boolean save = false;
                    Playlist expanded = null;
                    // Four string-array resource ids, passed to addTracks in this order.
                    int itemsResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // A null filename still lets the save flag through, because "".equals(null) is
                    // false; savePlaylist then rejects it and reports ERROR_SAVING.
                    String filename = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");

                    if (!"".equals(filename)) {

                        save = intent.getBooleanExtra("com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    }

                    // A cancel that arrived earlier stops the work before any resources are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;

                    } else if (unexpanded != null) {

                        Resources res = getResources();

                        if (res != null) {

                            // Id and name go to the expander. The remaining metadata is copied
                            // below.
                            playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);

                            if (playlistExpander != null) {

                                // getStringArray throws Resources.NotFoundException for an id that
                                // names no string array, including the default 0.
                                String[] items = res.getStringArray(itemsResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                playlistExpander.author = unexpanded.author;
                                playlistExpander.imageName = unexpanded.imageName;
                                playlistExpander.genre = unexpanded.genre;
                                playlistExpander.language = unexpanded.language;

                                expanded = playlistExpander
                                        .addTracks(items, titles, descriptions, types)
                                        .build();

                            }

                        }

                    }

//using the flag, allows us to detect late cancellation
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);

                    } else if (expanded != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before PLAYLIST_EXPANDED is
                        // broadcast.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {

                            Intent expandedIntent = new Intent();

                            expandedIntent.setAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expanded);
                            expandedIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            broadcastManager.sendBroadcast(expandedIntent);

                        }

// an option to expand then save in one hit
                        if (save) {

                            // When saving, the status moves from EXPANDED through SAVING to SAVED
                            // or ERROR_SAVING, and the save broadcast follows PLAYLIST_EXPANDED.
                            savePlaylist(expanded, filename);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);

                    }

                } else {

                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if ("com.quanevia.app.Audio601414.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever the static playlist holds at this moment, which is null if
                // nothing has been loaded or expanded yet.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ("com.quanevia.app.Audio601414.PlaylistManager.action.CANCEL".equals(action)) {
// cancelling is handled in onStartCommand
            }

        }

    }

}
