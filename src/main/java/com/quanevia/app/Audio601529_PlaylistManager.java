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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread, while CANCEL is
 * handled in onStartCommand. Each status change is also written to shared preferences so
 * readStatus and the isX helpers can report progress from other components.
 */
public class Audio601529_PlaylistManager
  extends IntentService
{
  /**
   * Static so it outlives a single service instance. A successful load or expansion sets it, and
   * EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while a job
   * reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile store;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio601529_PlaylistManager()
  {
    super("Audio601529_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
   * falls back to 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.quanevia.app.Audio601529.PlaylistManager.action.LOAD", null, paramContext, Audio601529_PlaylistManager.class);
    localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled read
   * leaves the status unchanged; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.store = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.store != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before reading. With a max age of 86400000 and a file timestamp
        // 90000000 ms earlier, the copy is STALE.
        long l = System.currentTimeMillis();
        this.store.load(this, paramString);
        if ((!this.store.isCancelled()) && (!this.store.isFailed()))
        {
          long age = l - this.store.timestamp;
          // A positive max age rejects copies that are too old or dated in the future.
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.store.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told only after the status is FRESH.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.store.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // FileNotFoundException is a subclass of IOException, so its catch must stay first to
        // report NOT_FOUND.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * name matches no PlaylistStatus.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.quanevia.app.Audio601529.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or a null or empty file name skips the write. That case, like an IOException,
   * ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.store = new Playlist.PlaylistFile(paramPlaylist);
      if (this.store == null) {
        return;
      }
      try
      {
        this.store.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    storeStatus("STATUS", paramPlaylistStatus);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void storeStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.quanevia.app.Audio601529.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  /**
   * Carries the current status name. The file name and playlist id are added only when they are
   * not null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * EXPANDING also counts as saving, because an expansion may end in a save. isLoading treats it
   * the same way.
   */
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A running save is left alone so the file write can finish. Pending or running reads and
    // expansions are cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.store != null) && ((this.store.isReading()) || (this.store.isWriting()))) {
      this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.LOAD".equals(str))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = paramIntent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist localPlaylist = loadPlaylist(fileName, l);
          // Cancellation from any source discards the result and reports CANCELLED_LOADING, even
          // if a playlist was read.
          if ((!this.cancelled) && ((this.store == null) || (!this.store.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent = new Intent();
                localIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = localPlaylist;
                localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", fileName);
                localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
                this.broadcaster.sendBroadcast(localIntent);
              }
              return;
            }
            // The status sent here tells receivers why no playlist came back, such as NOT_FOUND,
            // STALE or ERROR_LOADING.
            Intent localIntent = new Intent();
            localIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the file name is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String playlistId = localPlaylist1.id;
          boolean saveAfterExpanding = false;
          // All four array ids are required. A missing one stays 0, which is not a valid resource
          // id.
          int filesResId = paramIntent.getIntExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = paramIntent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME");
          // A null file name passes this check, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (paramIntent.getBooleanExtra("com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist localPlaylist2;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            localPlaylist2 = null;
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.name);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(filesResId);
                String[] arrayOfString2 = localResources.getStringArray(titlesResId);
                String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
                String[] arrayOfString4 = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localExpander = this.expander;
                localExpander.description = localPlaylist1.description;
                localExpander.genre = localPlaylist1.genre;
                localExpander.author = localPlaylist1.author;
                localExpander.language = localPlaylist1.language;
                localPlaylist2 = localExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
              else
              {
                localPlaylist2 = null;
              }
            }
            else
            {
              localPlaylist2 = null;
            }
          }
          else
          {
            localPlaylist2 = null;
          }
          // This is checked after building, so an expansion cancelled part-way is reported as
          // cancelled, not as success.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (localPlaylist2 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist2);
            if (localPlaylist2 != null)
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one before any save, so later SAVE
              // requests write the expanded version.
              currentPlaylist = localPlaylist2;
              localIntent.putExtra("com.quanevia.app.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcaster.sendBroadcast(localIntent);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(localPlaylist2, fileName);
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
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.quanevia.app.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.quanevia.app.Audio601529.PlaylistManager.action.CANCEL".equals(str)) {
        // Cancel requests are acted upon in onStartCommand.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Handled here rather than in the worker queue so a running job can be interrupted.
    if ((paramIntent != null) && ("com.quanevia.app.Audio601529.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      // The flag is never reset in this instance, so LOAD and EXPAND jobs still queued also report
      // cancellation. SAVE does not check it.
      this.cancelled = true;
      if (this.store != null) {
        this.store.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  public static String getActionPrefix()
  {
    return "com.quanevia.app.Audio601529.PlaylistManager.";
  }
}
