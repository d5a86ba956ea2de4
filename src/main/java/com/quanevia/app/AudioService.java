/*
 * Control arrives through onStartCommand actions on the main thread; onPlaylistLoaded is the entry
 * from other threads and posts its work to the main looper. A play request picks an index, and
 * playCurrentItem builds a fresh MediaPlayer for the chosen source and prepares it asynchronously.
 * onPrepared starts it, while onCompletion and onError close the loop by choosing the next track
 * or stopping. Every state change goes through setState, which copies it into the playlist,
 * broadcasts it and refreshes the foreground notification.
 */
package com.quanevia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it (START) for its state and
 * start it with the actions of its getters; it answers with local broadcasts. While a track is
 * preparing, playing or paused it runs in the foreground with a notification that reopens the
 * playlist's screen (the class named by Playlist.id) with the extra fromNotification.
 *
 * Asset tracks are opened as folder + "/" + uri from the assets, like the screens do; a remote
 * file whose download is ready in the screens' audio cache plays from its cached file; other
 * remote tracks and live streams play from their address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped is also the state before any track, and the only one without a foreground
     * notification.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.quanevia.app.audio.action.";
    private static final String BROADCAST_PREFIX = "com.quanevia.app.broadcast.";
    private static final String EXTRA_PREFIX = "com.quanevia.app.extra.";
    private static final String CHANNEL_ID = "playback";
    /**
     * Reused by each startForeground call, so every new state replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * The name under which the audio cache index is looked up in AudioCacheService. When nothing
     * is registered under it, remote files play from their address.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the managers' static hooks; null when none runs. */
    private static volatile AudioService instance;

    /**
     * The track a PLAY starts when it names no valid track, and the one a pending load plays. The
     * screens reset it to 0 with every hand-over.
     */
    public int playlistIndex;

    /**
     * Set by a PLAY for another playlist. It stays true until that playlist arrives or a screen
     * calls setResumePlayback(false); while true, the load plays a track.
     */
    private boolean resumePlayback;
    /**
     * The id of the playlist the service waits for; it is compared with the loaded playlist's id.
     */
    private String pendingPlaylistId;
    private PendingIntent pendingLoadIntent;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    /**
     * Guards every MediaPlayer call that needs a prepared player; releasePlayer clears it.
     */
    private boolean prepared;
    /**
     * Decided per track in playCurrentItem, and read by isStreaming.
     */
    private boolean playingFromCache;
    private PlaybackState state = PlaybackState.Stopped;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static hooks and cleared in onDestroy; it is volatile because those
        // hooks read it on worker threads.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action, matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // -1 when the extra is missing, which play() replaces with the current track or
            // playlistIndex.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Example: playing playlist "A", a PLAY naming "B" waits and sends B's load intent,
            // while one naming "A" or no playlist plays at once.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another playlist's track (the cache's autoplay intent): its manager loads that
                // playlist and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                playlistIndex = index;
                resumePlayback = true;
                // Without a PLAYLIST_LOAD_INTENT nothing is sent, and the track plays only if that
                // playlist's manager reports it loaded anyway.
                sendLoadIntent();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track pauses; a PAUSE while preparing is ignored, and playback starts
            // when preparation ends.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if (playlist != null) {
                // Moves the playlist's current index first, then always starts that track from the
                // beginning.
                playlist.previous();
                playCurrentItem();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrentItem();
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player and removes the notification even when destroyed without a stop().
        releasePlayer();
        stopForeground(true);
        instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Called by a playlist manager on its worker thread after it read a playlist from its file. If
     * the service waits for that playlist (see PLAY with PLAYLIST_ID), it takes it and plays the
     * requested track.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The service seen at call time is captured, and the work is posted so that all state is
        // changed on the main thread only.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked inside run, because a stop or setResumePlayback(false) may come
                    // between the post and the run.
                    if (service.isWaitingFor(loaded)) {
                        // Cleared first, so a later report for the same playlist does not restart
                        // playback.
                        service.resumePlayback = false;
                        service.setPlaylist(loaded);
                        service.play(service.playlistIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist it has just expanded. A
     * service that waits for this playlist plays its track from it, as after a load.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // Both reports are handled in the same way.
        onPlaylistLoaded(expanded);
    }

    private boolean isWaitingFor(Playlist loaded) {
        return resumePlayback && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id);
    }

    private void sendLoadIntent() {
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent is only logged; the service keeps waiting for the
                // playlist.
                e.printStackTrace();
            }
        }
    }

    /** False cancels a playback the service would start by itself once a playlist is loaded. */
    public void setResumePlayback(boolean resumePlayback) {
        this.resumePlayback = resumePlayback;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track keeps playing until the next PLAY, PREVIOUS or NEXT picks one of this playlist. */
    public void setPlaylist(Playlist playlist) {
        // The current player is not touched, so a track already playing keeps playing.
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True once the current track is prepared, until it stops or another one starts. */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track comes over the network (a live stream, or a remote file that
     * plays from its address rather than from the cache).
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote() && !playingFromCache;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, or its address when it has none; "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // getCurrentPosition is valid only on a prepared player, hence the -1 otherwise.
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The broadcast is sent at once with the requested position, not when the seek ends.
            mediaPlayer.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode
        // changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or resumes it when it is the paused current track. An index that
     * names no track (the play button sends -1 when none is current) falls back to the current
     * track, then to playlistIndex.
     */
    private void play(int index) {
        // Without a playlist a play request is dropped; the state does not change.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with current index 1, PLAY with -1 plays 1; with no current track it plays
            // playlistIndex instead.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : playlistIndex;
        }
        // A paused, same-index, same-address track resumes where it stopped, without a new
        // MediaPlayer.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSameTrack(playlist.getItem(index), currentItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    private void playCurrentItem() {
        // No current item ends playback and the service.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before the new one is made, so only one player exists at a
        // time.
        releasePlayer();
        currentItem = item;
        // TRACK_CHANGED and the new text go out before the Preparing state, so receivers know the
        // track when the state changes.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(textIntent);
        setState(PlaybackState.Preparing);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        AudioCacheMap cache = item.isCacheable() ? AudioCacheService.getCache(CACHE_FILENAME) : null;
        // Only REMOTE items are looked up; assets and streams always play from their own source.
        playingFromCache = cache != null && cache.isItemReady(item.uri);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                // folder gives "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller may close the descriptor once setDataSource has returned.
                fd.close();
            } else {
                mediaPlayer.setDataSource(playingFromCache ? cache.getItemFilePath(item.uri) : item.uri);
            }
            // Returns at once; onPrepared or onError comes later on the main looper, where the
            // player was created.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An unreadable asset or data source stops the service and broadcasts an error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end: the same track again under repeat one; the next one in play order under
     * repeat all (the last wraps to the first); with repeat off the next one, or a stop after the
     * last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // The same track is rebuilt and played from the start.
            playCurrentItem();
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS || !isLastInPlayOrder()) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrentItem();
        } else {
            stop();
        }
    }

    /**
     * Whether a step forward from the current track wraps to the first one in play order (the one
     * advance starts at when no track is current). The current track stays as it was.
     */
    private boolean isLastInPlayOrder() {
        int current = playlist.getCurrentIndex();
        // Moving to -1 and advancing finds the first track in play order.
        playlist.setCurrentIndex(-1);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        int first = playlist.getCurrentIndex();
        // Going back to the real current index and advancing once finds the next track.
        playlist.setCurrentIndex(current);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        boolean last = playlist.getCurrentIndex() == first;
        // The real index is restored, so the caller's own advance starts from the right track.
        playlist.setCurrentIndex(current);
        return last;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The track cannot be played: the service stops, then tells why. */
    private void fail() {
        // The message names the track that failed; stop() keeps currentItem, so the text stays the
        // same.
        String message = getString(R.string.audio_service_error, getNowPlayingText());
        stop();
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        // ERROR is sent after the Stopped state change, so receivers see the stop first.
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The notification is removed. stopSelf ends the started service, but a screen still bound
        // to it keeps it alive.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared before release, so the position and duration getters return -1 from here on.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /** Broadcasts the new state, marks it on the playlist, and shows it in the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Stored on the playlist as well, so screens holding the same playlist see the
            // player's state.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
        // Every state except Stopped posts the notification again, refreshing its now-playing
        // text; stop() removes it.
        if (newState != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists has no further effect, so this runs on every
            // build. Low importance gives no sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_audio)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getNowPlayingText());
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the class name of the screen to open.
            Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            // SINGLE_TOP delivers the intent to the screen through onNewIntent when it is already
            // on top, instead of creating a copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE exists from API 23. UPDATE_CURRENT refreshes the extras of a matching
            // pending intent that already exists.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Local broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
