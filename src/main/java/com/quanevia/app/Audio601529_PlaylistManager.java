/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * into the static currentPlaylist, EXPAND rebuilds that playlist with tracks from string-array
 * resources, and SAVE writes it back out. Each step records a PlaylistStatus in SharedPreferences
 * under "STATUS", so static helpers can query progress without a service instance, and reports
 * results as local broadcasts. CANCEL is intercepted in onStartCommand on the main thread and sets
 * flags on the volatile store and expander, which the worker checks after each stage.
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

public class Audio601529_PlaylistManager
  extends IntentService
{
  /**
   * Shared by every service instance and by the static accessors: LOAD and EXPAND replace it only
   * on success, and SAVE writes whatever it holds.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Set once by a CANCEL in onStartCommand and never cleared, so for the rest of this instance's
   * life later LOAD and EXPAND jobs report their cancelled status.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
   * while onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile store;
  /**
   * In-memory copy of the last status; setStatus also persists it, and broadcastError reads this
   * copy, so the status must be set before broadcasting.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio601529_PlaylistManager()
  {
    super("Audio601529_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.quanevia.app.Audio601529.PlaylistManager.action.LOAD", null, context, Audio601529_PlaylistManager.class);
    intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
    // falls back to the one-day default read in onHandleIntent.
    intent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled read
   * leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // A new file object per load lets a CANCEL in onStartCommand mark the read that is actually
    // running.
    this.store = new Playlist.PlaylistFile();
    Playlist playlist = null;
    if (this.store != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before the read, so age is measured from the start of loading.
        long now = System.currentTimeMillis();
        this.store.load(this, filename);
        if ((!this.store.isCancelled()) && (!this.store.isFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age
          // exceeds the limit and the result is STALE with no playlist.
          long age = now - this.store.timestamp;
          // A positive max age rejects copies that are too old or dated in the future.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.store.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The player is told about the playlist before onHandleIntent publishes it as
          // currentPlaylist and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.store.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name;
    // with no stored key the result is UNKNOWN.
    SharedPreferences prefs = context.getSharedPreferences("com.quanevia.app.Audio601529.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, or a null or empty filename, skips the write and falls through to
    // ERROR_SAVING with an error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistFile(playlist);
      try
      {
        this.store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit writes synchronously, so a readStatus call that follows sees the new value.
    storeStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void storeStatus(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.quanevia.app.Audio601529.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The receiver learns why the job failed from this extra, so callers set the failing status
    // first.
    intent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as saving as well as loading, because an expansion may end in a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A store that is being written while the status is SAVING is left alone; any other read or
    // write still running is marked cancelled when the service is torn down.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isReading()) || (this.store.isWriting()))) {
      this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
        // Without the extra the limit is 86400000 ms, that is one day; createLoadIntent passes 0
        // instead.
        long maxAge = intent.getLongExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // Cancellation is checked after the load returns, so a CANCEL during the read yields
          // CANCELLED_LOADING even when loadPlaylist left the status as LOADING.
          if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", fileName);
                broadcastIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcaster.sendBroadcast(broadcastIntent);
              }
              return;
            }
            // A null result without cancellation carries the status that loadPlaylist set:
            // NOT_FOUND, STALE or ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // A missing or empty filename is treated as a load error without touching the file system.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works only on a playlist that a LOAD or setCurrentPlaylist has already put in
        // place; otherwise it ends in ERROR_EXPANDING with no id.
        Playlist unexpanded = currentPlaylist;
        if (unexpanded != null)
        {
          // The id is captured before expansion so error broadcasts name the playlist that was
          // being expanded.
          String playlistId = unexpanded.id;
          boolean saveAfterExpanding = false;
          int filesResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
          // "".equals(null) is false, so a null filename with the flag set still asks for a save,
          // which savePlaylist then rejects with ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpanded.id);
            return;
          }
          else if (unexpanded != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
              if (this.expander != null)
              {
                // The four arrays come from the resource ids in the intent extras; an extra left
                // out reads as id 0.
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localExpander = this.expander;
                localExpander.description = unexpanded.description;
                localExpander.genre = unexpanded.genre;
                localExpander.author = unexpanded.author;
                localExpander.language = unexpanded.language;
                // The expander copies the metadata of the loaded playlist, and build produces a
                // new Playlist instead of changing the loaded one.
                expanded = localExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          // A CANCEL that arrives while tracks are added is caught here, after build, so a
          // cancelled expansion never replaces currentPlaylist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one before the broadcast goes out, so
              // receivers that call getCurrentPlaylist see it.
              currentPlaylist = expanded;
              broadcastIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              this.broadcaster.sendBroadcast(broadcastIntent);
            }
            if (saveAfterExpanding)
            {
              // Saving happens only after the expansion has been broadcast, and the save reports
              // through its own SAVED or ERROR broadcast.
              savePlaylist(expanded, fileName);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Writes whatever currentPlaylist holds when the job runs; if it is null, the job ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancel requests are acted upon in onStartCommand.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in the worker queue so a running job can be interrupted.
    if ((intent != null) && ("com.quanevia.app.Audio601529.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf ends the service, and onDestroy then cancels any expander that is still pending
      // or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  public static String getActionPrefix()
  {
    // Action and broadcast names start with this prefix; the extra keys use a different one, so
    // they cannot be built from it.
    return "com.quanevia.app.Audio601529.PlaylistManager.";
  }
}
