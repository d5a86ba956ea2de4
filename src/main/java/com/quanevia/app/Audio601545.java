/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar, time labels) and drives playback by sending action intents to a
 * bound AudioService. The playlist is either built at once from four parallel array resources or,
 * when some tracks need expanding, loaded, expanded and saved by the Audio601545_PlaylistManager
 * service, which answers through local broadcasts that PlaylistManagerReceiver turns into a new
 * playlist for the list and the service. A second bound AudioCacheService handles downloads, and
 * each time it connects a CacheSyncTask reconciles its entries with the files on disk and with the
 * player state. Shuffle and repeat choices live in shared preferences and are read back first by
 * getShuffleMode and getRepeatMode. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service calls and broadcasts reach the activity only between those two
 * callbacks.
 */
package com.quanevia.app;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Rows of the PlaylistAdapter call back into this activity: a tap goes to onItemClick and a long
 * press builds its menu through onCreateItemContextMenu, so the adapter is built with this
 * activity passed as both listener and menu creator.
 */
public class Audio601545 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * -1 means not set yet, and onCreate replaces it with the app's theme id. It is used only
     * for the fallback share text.
     */
    int themeId = -1;
    /**
     * Last text passed to setTrackTitle; it is kept even when the title view is missing, saved in
     * onSaveInstanceState, and compared with R.string.no_track to decide whether a stop or a late
     * now-playing update should blank the title.
     */
    private String statusText;
    private static boolean initialLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();
    /**
     * Name of the playlist file that the playlist manager loads, saves and writes after expanding;
     * the download-and-play menu entry also builds a load intent for it.
     */
    private static final String PLAYLIST_FILENAME = "Audio601545_playlist.json";
    /**
     * Cache file that the cache service merges into its selected data file and then deletes, each
     * time the cache connection is made.
     */
    private static final String CACHE_FILENAME = "Audio601545_cache.dat";
    /**
     * Data file selected on the cache service before the merge, so the merged entries land in it.
     */
    private static final String CACHE_DATA_FILENAME = "audio_cache.dat";

    // ***** Permissions

    // Request code of the permission request that is waiting for the user.
    private int pendingPermissionRequest = -1;

    // Playlist position of the item to set as ringtone once permission is granted.
    private int pendingTrackIndex = -1;

    // Used to run code on the UI thread
    private final Handler handler = new Handler();

    // ***** Toolbar (if used)

    private int toolbarColor;

    // ***** Track info dialog

    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the content of track info dialog 2: showTrackInfo fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation. A null or empty value hides its section; only the title falls back to
     * R.string.track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener and bitrate summary built from StreamMetadata in showTrackInfo; it is
     * empty when no metadata was found, which hides that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * and onCreate treats its presence as a track info dialog in progress, so the fetch starts
     * again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for the track info dialog; it is cancelled with interruption when
     * dialog 3 is cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * URI of the last live stream whose metadata request gave nothing. It is volatile because the
     * metadata callback writes it, and isNewHtml compares against it so that stream is not asked
     * again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources contain expandable tracks. In that case the playlist comes
     * from the playlist manager, is saved in onStop, and is reloaded or expanded again in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
     * and refreshList first sees both a playlist and the service consumes it and starts track 0.
     */
    private boolean autoPlayPending;

    // ***** Recycler Views

    protected RecyclerView recyclerView;
    /**
     * Used to save the first fully visible row in onPause and before a refresh, and to scroll back
     * to it in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    // ***** Action bar

    private boolean retainedInstance;
    /**
     * Non-null only while the options menu holds the refresh item, that is while needRefresh is
     * true; the show and hide progress methods swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the refresh item existed. onCreateOptionsMenu applies
     * it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;

    // ***** Playlist

    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected adopts the service's copy, both can refer
     * to the same object, so index and order changes made through either are shared.
     */
    private Playlist playlist;
    private CacheApi cacheHandle;

    // ***** Playback UI

    private AudioService audioService;
    /**
     * Play and pause share one spot in the control bar; updatePlayPauseButtons keeps exactly one
     * of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Its max is the service's duration and its progress is the playback position, in the same
     * units TimeFormatter.format receives. refreshPlaybackUi looks it up again on every call.
     */
    private SeekBar seekBar;
    /**
     * Label views are looked up lazily by their setters and cached; titleView and seekBar are
     * cleared in onStop and by playTrackAt so the next use finds them again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // ***** Receivers

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * A null receiver field means not registered: onStart registers each receiver only while its
     * field is null, and onStop unregisters it and nulls the field.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started from cacheConnection once the cache service is connected, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // ***** Themable colors

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is reused by showToast, so every mode message goes through the same
     * instance.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors in onCreate and onToolbarSwatchReady. primaryColor tints the
     * main controls and active indicators, secondaryColor the inactive ones.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // ***** State

    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives; it blocks a second bind
     * while one is pending, and onStop unbinds based on it rather than on serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These allow flags gate both the matching context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * When true the share item is pinned to the toolbar with its icon; otherwise it is removed
     * from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Blink phase of the current time label, flipped by each timeBlinker tick.
     */
    private boolean timeVisible = false;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed by the first play attempt in onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Connects the activity to the player service; everything that touches audioService checks it
     * for null because the field is set only once this callback has run.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // service instance itself.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it first reflects
            // whatever the service is already playing.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time blink again, just as the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }

            // If changes are detected, these will replace the service's playlist.

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service holds a non-empty playlist that matches ours, its object is
                // adopted so the activity and the service share one playlist; a non-empty playlist
                // that does not match is left in the service untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with no playlist or an empty one receives the activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // An explicit track from the launching intent wins over the plain autoplay of
                // track 0. Both flags are cleared so refreshList does not play a second time.
                // The plain autoplay leaves a service that is busy with this playlist alone.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || !isPlayingThisPlaylist())
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last so they match the modes after reconciliation.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected (ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Order matters: the data file is selected first, then the per-activity cache file is
            // merged into it and deleted, and only then does the sync task run against the merged
            // entries.
            audioCacheService.selectFile(CACHE_DATA_FILENAME);
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            // The task is started here rather than in onStart because doInBackground needs
            // audioCacheService, which is set only by this callback.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio601545.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected (ComponentName name) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    // Toggles the visibility of the current time while blinking.
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run () {
            // The label may not have been looked up yet, so a tick before that does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Runs on the UI thread and re-posts itself every 1000 ms through the seek bar for as long as
     * the service reports playing; the first non-playing tick ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run () {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means the service has none; the label then shows "0:00".
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio601545_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor () {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray () {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity () {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        // Reachability is decided by the static checker shared by all instances.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled () {
        return true;
    }

    // ***** Adapter callbacks

    @Override
    public final void onItemClick (int position) {
        // A negative position, such as the RecyclerView no-position value -1, is ignored.
        if (position < 0)
            return;

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry stores the action in its group id and the row position in its item id;
     * onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info, 11 download and play, 12 download, 13 cancel download, 14 play, 15 play from
     * cache, 16 pause, 17 stop, 18 reset position, 19 delete from cache.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // A present item gives its title as the header and offers track info; a null item
                // gets a generic header and no info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, the same test
            // setRingtoneFromItem applies.
            if (allowRingtone && isCellularPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (allowNotificationSound)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (allowShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The cache and playback entries are offered where their handlers act on this row.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            // With no item or no bound cache service the checks below run against
            // CacheItem.empty().
            CacheItem cacheItem = item != null && audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            if (cacheItem.cached) {
                menu.add(15, position, 0, R.string.audio_context_menu_play_from_cache);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // A row is current when the service plays this playlist and the row is its current
            // index; only then are pause and stop offered.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Reset position is offered on the current row, or on any row while both the player
            // and the cache service are bound.
            if (current || (audioService != null && audioCacheService != null))
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm. trackIndex is the playlist
     * position from the context menu. The pair is stored because the storage permission answer
     * arrives later in onRequestPermissionsResult.
     */
    private void requestRingtoneAccess (int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // Writing the sound file needs external storage permission. Without it the request is
        // deferred to onRequestPermissionsResult; with it the sound is set at once and the stored
        // pair cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // True when the user has turned the permission down before, so an explanation is shown
            // before the system prompt.
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (show)
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored request code is reused as the permission request
                                    // code, so onRequestPermissionsResult maps 1, 2 or 3 back to
                                    // the sound type.
                                    ActivityCompat.requestPermissions(Audio601545.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the pending request.
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            else
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            // Request code to RingtoneManager type: 1 ringtone, 2 notification, 3 alarm; any other
            // code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than maxAge (the
     * extra name says milliseconds; onCreate and onRestart pass 86400000, one day). The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge (long maxAge) {
        Intent intent = new Intent("com.quanevia.app.Audio601545.PlaylistManager.action.LOAD",
            null, this, Audio601545_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for an item and shows dialog 2. infoTask and pendingItem are cleared
     * first, so a state save after this point no longer restarts the fetch; the dialog work itself
     * is posted to the UI thread handler.
     */
    private void showTrackInfo (final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run () {
                    // The progress dialog is removed before the info dialog shows.
                    removeDialog(3);

                    // Compared by reference, matching the instance the callbacks pass when there
                    // is no metadata; then only the item title is shown and the statistics section
                    // is hidden.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty stream title is added after a blank line: item "Jazz" and
                        // stream title "Song" give "Jazz", an empty line, then "Song".
                        if (metadata.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + lineSep
                                + lineSep + metadata.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        // Five lines joined by the platform line separator: online or offline,
                        // current and unique listeners, peak listeners, max listeners, bitrate.
                        trackInfoShoutcast =
                            getString((metadata.online != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    }

                    // Artist, album and year are never filled on this path, so those sections stay
                    // hidden; the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scroll is reset for fresh content; showDialog(2) leads to onPrepareDialog,
                    // which copies these fields into the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from the last stream that gave no metadata; a null URI
     * gives false.
     */
    private boolean isNewHtml (String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * OK and Cancel share one click listener and are told apart by the button argument; back or
     * touching outside goes to the cancel listener.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    // Builds the share text for an item: title, optional details in parentheses and the URI
    // of remote items.
    private String buildNowPlayingText (AudioItem item) {
        // Builds "Title (Artist, Album, Year)", leaving out empty parts: with only album and year
        // it gives "Title (Album, Year)", with only year "Title (Year)", with none just "Title".
        // Remote items add a space and their URI; an item without a title falls back to its URI.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }

                // The title is non-empty here, so a remote item always gets the space before its
                // URI.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // An empty result lets the callers put in the app name fallback instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // ***** Main UI elements and playlist/status management

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings uses. If the settings grant came through,
        // the stored pair carries on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    requestRingtoneAccess(pendingPermissionRequest, pendingTrackIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    // ***** Audio playback controls

    @Override
    public void onClick (View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                // Play hands the service this playlist and starts its current index, or 0 with no
                // playlist; the play action and service class come from the bound instance.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", playlist != null ?
                        playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                break;

            case R.id.prev:
                // While the service plays this playlist it moves to the previous track; otherwise
                // only the local current index moves and the list is redrawn, with no playback
                // started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same split as previous: the service advances while it plays this playlist,
                // otherwise the local playlist advances with a MANUAL reason and the list is
                // redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each
                // step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    // ***** Context menu

    @Override
    public boolean onContextItemSelected (MenuItem menuItem) {
        // The item id carries the row position set by onCreateItemContextMenu; -1 belongs to other
        // menus and goes to the superclass.
        int position = menuItem.getItemId();

        if (position == -1)
            return super.onContextItemSelected(menuItem);

        Intent intent;

        // The group id selects the action; see onCreateItemContextMenu for the mapping.
        switch (menuItem.getGroupId()) {

            // **** Ringtones and alarms

            case 1:
                if (!allowRingtone)
                    break;

                // On API 23 and up, setting a sound first needs the system write settings grant.
                // requestWriteSettings opens that screen and onActivityResult continues to
                // requestRingtoneAccess, which then checks storage permission.
                if (canWriteSettings())
                    requestRingtoneAccess(1, position);
                else
                    requestWriteSettings(1, position);

                break;

            case 2:
                if (!allowNotificationSound)
                    break;

                if (canWriteSettings())
                    requestRingtoneAccess(2, position);
                else
                    requestWriteSettings(2, position);

                break;

            case 3:
                if (!allowAlarmSound)
                    break;

                if (canWriteSettings())
                    requestRingtoneAccess(3, position);
                else
                    requestWriteSettings(3, position);

                break;

            // **** Share

            case 4: {
                // Share sends plain text built by buildNowPlayingText; when that is empty the app
                // name from themeId is used.
                if (!allowShare)
                    break;

                intent = null;
                String message;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        message = buildNowPlayingText(item);
                        // The fallback uses the label for themeId.
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);

                break;
            }

            // **** Track info

            case 6:
                // Track info stores the item and shows progress dialog 3; onPrepareDialog for
                // dialog 3 starts the matching metadata task.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            // ***** Cache

            case 11: {
                if (playlist == null)
                    break;

                AudioItem item = playlist.getItem(position);
                // Live streams and items that are not cacheable cannot be downloaded, matching the
                // menu condition.
                if (item == null || !item.isCacheable() || item.type.isLiveStream())
                    break;

                // The play and load PendingIntents get separate ids, because PendingIntents that
                // differ only in extras match and would be reused with old extras; each request
                // code keeps them apart.
                int requestCode = IdGenerator.nextId();
                String title = item.title;

                // This play intent is wrapped in a PendingIntent and handed to the cache service
                // as the autoplay action, so the track at position starts playing from the download.
                intent = new Intent("com.quanevia.app.audio.action.PLAY",
                    null, this, AudioService.class);
                intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", position);
                intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);

                if (playlist != null)
                    intent.putExtra("com.quanevia.app.extra.PLAYLIST_ID", playlist.id);
                intent.putExtra("com.quanevia.app.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio601545_PlaylistManager.getPackagePrefix());

                if (title != null && !title.isEmpty())
                    intent.putExtra("com.quanevia.app.extra.TITLE", title);

                // The play intent also carries a PendingIntent for loading the saved playlist
                // file, along with the playlist id and the manager's package prefix.
                Intent loadIntent = Audio601545_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                intent.putExtra("com.quanevia.app.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                PendingIntent pendingPlayIntent =
                    PendingIntent.getService(this, requestCode, intent, 0);

                // A null PendingIntent ends the action with an error toast.
                if (pendingPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                    break;
                }

                // When bound, the cache service is called directly with the play intent as its
                // autoplay action; otherwise it is started with a DOWNLOAD intent carrying the
                // same request as extras.
                if (audioCacheService != null)
                    audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                else {
                    intent = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.quanevia.app.extra.FROM_URI", item.uri);
                    intent.putExtra("com.quanevia.app.extra.AUTOPLAY", true);
                    intent.putExtra("com.quanevia.app.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                    startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 12: {
                if (playlist == null)
                    break;

                AudioItem item = playlist.getItem(position);
                if (item == null || !item.isCacheable() || item.type.isLiveStream())
                    break;

                // Download without playing: same two routes as above, with AUTOPLAY false.
                if (audioCacheService == null) {
                    intent = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.quanevia.app.extra.FROM_URI", item.uri);
                    intent.putExtra("com.quanevia.app.extra.AUTOPLAY", false);
                    startService(intent);
                } else
                    audioCacheService.downloadFile(item.uri);

                break;
            }

            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist == null || audioCacheService == null)
                    break;
                AudioItem item = playlist.getItem(position);
                if (item != null)
                    audioCacheService.cancelDownload(item.uri);

                break;
            }

            // **** Playback

            case 14:
            // Play and play-from-cache both go through playTrackAt; choosing the cached copy is
            // left to the service.
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause acts only when the service plays this playlist and position is
                // selectable.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop has the same guard as pause: only the service's current row of this
                // playlist.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                    intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: {
                boolean changed = false;

                // On the current row the service seeks to 0 and the cache entry's number is
                // zeroed; on any other row only the cache entry is zeroed, which needs the cache
                // service. The list is redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemNumber(playlist.getItemUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getItemUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: {
                if (playlist == null)
                    break;

                AudioItem item = playlist.getItem(position);
                if (item == null)
                    break;

                // Delete goes straight to the bound cache service, or through a DELETE intent when
                // it is not bound.
                if (audioCacheService == null) {
                    intent = new Intent("com.quanevia.app.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.quanevia.app.extra.FROM_URI", item.uri);
                    startService(intent);
                } else
                    audioCacheService.deleteItem(item.uri);

                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when a guard ended it early, so those entries
        // never reach the superclass.
        return true;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio601545_activity_title);

        // The control bar stub is filled with music_controls; NO_ID keeps the inflated root's own
        // id, and if inflation gives no view the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The control bar buttons all route to onClick; missing buttons are skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
            themeId = AppUtils.getThemeId(this);

        // ***** Saved state

        boolean wasShowingTrackInfo = false;

        // Restores the track info dialog state. A saved pendingItem means a fetch was running, so
        // it counts as showing info and the playlist reload below uses a max age of 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                wasShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back only when one was saved.
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh flags come back so the menu and spinner match the pre-recreation state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // ***** Intents

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // Launch extras: an explicit track to play, and whether the launch came from a
            // notification.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Plain autoplay only for a fresh start that did not come from a notification; recreation,
        // such as rotation, never starts it.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // ****

        if (!Audio601545_PlaylistManager.isLoadingOrExpanding(this)) {

            // When the playlist manager is idle, expandable playlists go through it and anything
            // else is built now from the four parallel resource arrays: files, titles,
            // descriptions and types.
            playlistExpandable = Playlist.hasExpandableTracks(this,
                R.array.Audio601545_track_types, R.array.Audio601545_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Reload right away if the track info dialog is being restored; otherwise
                // accept a saved playlist up to one day old.
                long maxAge = showingTrackInfo || wasShowingTrackInfo
                    ? 0L
                    : 86400000L;
                // needRefresh keeps the refresh action for expandable playlists; the load result
                // arrives later by broadcast.
                loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio601545/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio601545_track_files,
                    R.array.Audio601545_track_titles,
                    R.array.Audio601545_track_descriptions,
                    R.array.Audio601545_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The new playlist takes the saved shuffle and repeat modes.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // audioService is still null here because binding starts in onStart, so
                // refreshList only attaches the adapter and restores the scroll; autoplay waits
                // for onServiceConnected.
                refreshList();
            }
        } else {
            // The manager is busy, so the playlist will arrive by broadcast. A fresh instance
            // works out the flags again, while a recreated one already restored them.
            if (savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio601545_track_types, R.array.Audio601545_track_files);

            // An expansion in progress shows the spinner now, or once the menu exists.
            if (Audio601545_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad spaces
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyThemeColors take the primary color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog (int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs before each show. Id 2 is track info, id 3 the fetch progress.
        switch (id) {

            // ***** Track info

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later state save
                            // does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel (DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // ***** Getting track info

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the fetch and removes the
                        // dialog, so the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    // **** Options menu

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon, or removed when the share action
        // is off.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when needRefresh is set; a progress request made before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad () {
        super.onDelayedAdLoad();
        // A delayed ad load also reloads the content ad slot.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy () {

        // Cancel the track info task if it's running.

        if (infoTask != null) {
            // true interrupts the running task.
            infoTask.cancel(true);
            infoTask = null;
        }
        // Clearing pendingItem and audioService drops the references this activity held.
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean result;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so refreshList scrolls back to the
                // same row when the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only with a playlist; otherwise the superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else result = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else result = false;
                break;

            case R.id.share: {
                String nowPlayingText = "";
                // Prefers the service's now-playing text while it is prepared, ignoring the
                // no_track text, and adds the URI of a remote current item; otherwise it uses the
                // playlist's current item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText = nowPlayingText + " ";
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // The fallback uses the label for themeId.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle items return false, so the superclass also sees them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                result = true;
                break;

            default:
                result = false;
                break;
        }
        // Any item handled above with true skips the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause () {
        super.onPause();
        // Each pause saves the first visible row and the playlist's state.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // The dialog is filled only while it should be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title)));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section has a heading, a divider line and a text view; all three show only
                // when the field is non-empty and are hidden otherwise. Album, year, statistics
                // and description below follow the same rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the dialog has laid out
                        // its text.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run () {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
                break;

            case 3: {
                // Dialog 3 starts the fetch when it is prepared, using pendingItem set by the
                // track info menu entry or restored state.
                final AudioItem item = pendingItem;
                // With no item the dialog removal is posted rather than done inside
                // onPrepareDialog.
                if (item == null) {
                    if (handler != null)
                        this.handler.post(new Runnable() {
                            @Override
                            public void run () {
                                removeDialog(3);
                            }
                        });
                    break;
                }

                // Live streams ask StreamInfoTask for metadata unless the URI is the last one that
                // gave none; that URI goes straight to an info dialog with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTaskCallback callback = new MetadataTaskCallback() {
                            @Override
                            public void onMetadata (StreamMetadata m) {

                                // Remember a stream without metadata so it isn't requested again.

                                if (m == null || m == StreamMetadata.empty()) {
                                    // A stream that returns nothing is remembered and passed on as
                                    // StreamMetadata.empty().
                                    lastBadHtml = item.uri;
                                    m = StreamMetadata.empty();
                                }
                                showTrackInfo(item, m);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    } else
                        showTrackInfo(item, StreamMetadata.empty());
                    break;
                }

                pendingItem = item;
                MetadataTaskCallback callback = new MetadataTaskCallback() {
                    @Override
                    public void onMetadata (StreamMetadata m) {
                        showTrackInfo(item, m);
                    }
                };

                // Assets are opened as file descriptors under the playlist folder; other items go
                // to MetadataTask by URI.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    infoTask = task;

                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audio601545/playlist_3";
                        // Folder "Audio601545/playlist_3" and URI "a.mp3" give
                        // "Audio601545/playlist_3/a.mp3"; a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog still shows the title and
                        // description, with empty metadata and no task.
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                            this.handler.post(new Runnable() {
                                @Override
                                public void run () {
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                    }
                } else {
                    MetadataTask task = new MetadataTask(callback);
                    infoTask = task;
                    task.execute(item.uri);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Each time the menu opens, the submenu items matching the current shuffle and repeat
        // modes are checked.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                // OFF is the default, used for any mode other than ONE_TRACK and ALL_TRACKS.
                int itemId = R.id.repeat_mode_off;

                switch (rm) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // ***** Permissions

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ones requestRingtoneAccess used, and the sound is set only when the
        // first result is a grant. The pending pair is cleared afterwards in every case, including
        // codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart () {
        super.onRestart();
        // For expandable playlists the manager's status decides: EXPANDED expands again from the
        // resources, SAVED loads the saved file if it is under a day old, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio601545_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume () {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState (Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved so onCreate restarts it.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view, since trackInfoScrollY is
        // otherwise only set from the saved state.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart () {
        super.onStart();

        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still waiting to connect.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.quanevia.app.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until it has connected.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers go through LocalBroadcastManager, so they get only broadcasts sent inside this
        // app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quanevia.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quanevia.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quanevia.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quanevia.app.Audio601545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls in line with whatever service reference remains from earlier.
        refreshPlaybackUi();
    }

    @Override
    public void onStop () {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio601545_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped views are looked up again on the next use.
        titleView = null;
        seekBar = null;

        // Hiding also clears progressWhenReady, so a pending spinner does not come back.
        hideRefreshProgress();
    }

    // ***** Apply theme color to the controls

    @Override
    protected void onToolbarSwatchReady (int swatchColor, int statusBarColor) {
        // -1 means no swatch; otherwise the control bar takes the toolbar color, and the controls
        // are then retinted with the status bar color as primary.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void setContentView () {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
        }
    }

    // Checks the cache entries of the playlist against the files and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; doInBackground reads the playlist and both
         * services through it.
         */
        Audio601545 activity;

        @Override
        protected Object doInBackground (Object[] params) {
            // Returns true when any cache entry was changed, which makes onPostExecute redraw the
            // list.
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once, before the loop.
                boolean keepOfflineSetting = CacheSettings.isCachingEnabled();
                boolean autoCacheSetting = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared as
                    // the current item.
                    AudioItem currentItem = samePlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int last = activity.playlist.size();

                    // Both loops stop early once the task is cancelled.
                    for (int i = 0; i < last && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem info = activity.audioCacheService.getItem(uri);

                            // A cached entry loses its cached flag unless caching is on and its
                            // file exists. Example: caching on but file missing gives
                            // setItemFlag(uri, false) and result true.
                            if (info.cached) {
                                if (!(keepOfflineSetting && activity.isCachedFilePresent(info.fileName))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepOfflineSetting && activity.isCachedFilePresent(info.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);

                                result = true;
                            }

                            CacheItem.CacheState state = info.state;
                            // With auto download on, queued items that are cacheable and not live
                            // streams start downloading.
                            if (autoCacheSetting && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The current item mirrors the player: playing gives STREAMING or PLAYING,
                        // paused gives PAUSED, and any other state skips it without counting a
                        // change.
                        if (samePlaylist && isCurrent) {

                            // Reflect the actual playback state of the current item.

                            if (activity.audioService.isPlaying())
                                activity.audioCacheService.setItemStatus(uri,
                                    activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);
                            else if (activity.audioService.isPaused())
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            else
                                continue;

                            result = true;
                        }
                    }
                } else {
                    // Without the player service only the cached and downloaded reconciliation
                    // runs.
                    int last = activity.playlist.size();

                    for (int i = 0; i < last && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.audioCacheService.isItemPresent(uri)) {
                            CacheItem info = activity.audioCacheService.getItem(uri);

                            if (info.cached) {
                                if (keepOfflineSetting && activity.isCachedFilePresent(info.fileName))
                                    continue;

                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (keepOfflineSetting && activity.isCachedFilePresent(info.fileName))
                                    activity.audioCacheService.setItemFlag(uri, true);
                                else
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onCancelled () {
        }

        @Override
        protected void onPostExecute (Object result) {
            // doInBackground always returns a boxed boolean, so the cast never yields null.
            Boolean changed = (Boolean) result;

            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // ***** Broadcast receiver for playback

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.quanevia.app.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.quanevia.app.extra.STATE");
                intent.getIntExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant, because valueOf
                // throws for an unknown or null name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the now-playing text and the pause button, stops the blink
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTimeBlinker();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the seek bar and blanks the title, unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Playing refreshes the controls, which also restarts the progress
                        // updater.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlinker();
                        break;

                    case Paused:
                        // Paused shows the play button and makes the current time blink.
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.quanevia.app.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quanevia.app.extra.SEEK_POSITION", 0);

                    // The position extra defaults to 0.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quanevia.app.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a non-empty update is
                // blanked instead, unless the title already shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            } else if ("com.quanevia.app.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.quanevia.app.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quanevia.app.extra.ERROR_MESSAGE");
                // A service error message replaces the title.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // ***** Load or save playlist

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameAudioItemList;

            if ("com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist or its playlist matches the old local one, so the service then follows
                // the new one.
                sameAudioItemList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap; since preferences take precedence they keep
                // the user's choice.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist loadedPlaylist = Audio601545_PlaylistManager.getCurrentPlaylist();

                // If the loaded playlist exists, use it and sync the service.

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // Carries the service's current track over to the loaded playlist and hands it
                    // to the service.
                    applyServicePlaylistState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved again, which only happens on this branch.
                    savePlaylist();

                    if (sameAudioItemList) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (timeBlinker != null)
                            timeBlinker.start();
                    }
                }
            } else if ("com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is expanded from the resources.
                expandPlaylist();
            } else if ("com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED but without saving, since expandPlaylist asks the
                // manager to save after expanding; the spinner is hidden in any case.
                sameAudioItemList = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist loadedPlaylist = Audio601545_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    applyServicePlaylistState(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (sameAudioItemList) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.quanevia.app.Audio601545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quanevia.app.Audio601545.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void applyServicePlaylistState (Playlist newPlaylist) {
        // With a bound service, the new playlist is always handed over. If the service's playlist
        // is not identical to the playlist field (already newPlaylist in both callers) but matches
        // it, the service's current track is located in the new playlist; the player state is
        // copied whenever the service has a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playlist that does not match the new one is left in place, and the
                    // method returns without handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the service's current
                    // item. Otherwise the new playlist is searched by item, then by URI. Example:
                    // index 3 holding another track leads to the search, and -1 leaves the current
                    // index as it was.
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    // ***** Audio player UI

    private void updatePlayPauseButtons (boolean playing) {
        // Pause shows only while playing this playlist; play shows in every other case.
        boolean sameAudioItemList = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (sameAudioItemList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (sameAudioItemList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE is tinted primaryColor over the current drawable; SEQUENTIAL and any other mode
     * reset the shuffle icon with secondaryColor.
     */
    private void updateShuffleIndicator (Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode (Playlist.ShuffleMode mode, String message) {

        // Update local playlist
        if (playlist != null) {
            // The local playlist is reshuffled each time SHUFFLE is chosen.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Synchronize service playlist
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            boolean synch = mode == Playlist.ShuffleMode.SHUFFLE;

            // The service's playlist is reshuffled only if its order differs from the local one.
            // When both fields refer to one object the orders match, so it is not shuffled twice.
            if (synch) {

                // Playlists with the same order need no reshuffle.

                if (playlist != null)
                    synch = !audioServicePlaylist.hasSameOrder(playlist);

                if (synch)
                    audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save the preference
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                // The enum name stored under PLAYLIST_MODE is what loadShufflePref reads back;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator (Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            // OFF shows the plain icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
            // ALL_TRACKS the plain icon, both ending tinted primaryColor.
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode (Playlist.RepeatMode mode, String message) {
        // The mode reaches the service, the local playlist, the indicator and the REPEAT_MODE
        // preference; a null message, as from the options menu, skips the toast.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        // Save the preference
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast (String message) {
        if (message != null && message.length() > 0) {
            // The single Toast is created on first use and only has its text changed after that.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ***** Settings permission request

    private void requestWriteSettings (int requestCode, final int trackIndex) {
        // Stores the pair and asks the user to open the system write settings screen for this
        // package; the result returns as request code 50 to onActivityResult.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick (DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.quanevia.app"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel (DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private void setTotalTimeText (String text) {
        // Looked up once and cached; it is skipped when the layout has no total time view.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void applyThemeColors (int statusBarColor) {

        // -1 means: take the primary color from the toolbar theme.

        if (statusBarColor == -1) {
            // -1 takes the contrast color of the toolbar theme's base color as primary; any other
            // value is used as primary directly. Without a toolbar_theme attribute, secondary
            // equals primary, otherwise it blends the base color with primary.
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBaseColor(this, resId));
        } else
            primaryColor = statusBarColor;

        secondaryColor = primaryColor;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeBaseColor(this, resId), primaryColor);

        // Play, pause, title, both time labels, previous and next use primaryColor; shuffle and
        // repeat start at secondaryColor until their indicators are updated for the current mode.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    // ***** Ringtones and notification sounds

    private void setRingtoneFromItem (int position, int type) {
        // External storage must be mounted before any sound can be set; the toast names the sound
        // type.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist != null) {
            // An invalid position gives null and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                // Live streams are refused. Ringtones need a device with telephony, while
                // notification and alarm sounds work on any device; the copy is done by
                // SetRingtoneService from the item, the playlist folder and the type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG)
                        .show();
                } else if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.quanevia.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                }
            } else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText (String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void resetSeekBar () {
        // Looked up lazily like the labels; the current time is reset together with the bar.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void playTrackAt (final int trackIndex) {
        // The local current index moves first; the item is then read through the adapter, and
        // playback starts only if that item and the service both exist.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
            ? (AudioItem) adapter.getItem(trackIndex)
            : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", trackIndex);
            // The play intent names the track index and the service's playlist is set just before;
            // titleView is cleared so the next title update finds the view again.
            startService(intent);

            titleView = null;
            // If the service is not bound yet the same intent is used to bind; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private static String getEventName () {
        // Always returns "audio_event".
        String event = "Audio".toLowerCase();
        return event + "_event";
    }

    private String getRingtoneTypeName (int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                // Only the three RingtoneManager types have names; callers pass one of them.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitle (String text) {
        // statusText is updated even when no title view exists, so the saved state keeps the text.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private boolean isCachedFilePresent (String fileName) {
        // Needs the bound cache service to build the path; a null or empty file name counts as
        // missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemFilePath(fileName)).exists();
    }

    // ***** Playlist management

    private void expandPlaylist () {
        // Sets the manager's current playlist to a new empty one with the saved modes, then asks
        // the manager to expand the tracks named by the resource arrays and save the result to
        // PLAYLIST_FILENAME. The result returns as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.quanevia.app.Audio601545.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio601545_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio601545/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio601545_PlaylistManager.setCurrentPlaylist(builder.build());

        int filesResId = R.array.Audio601545_track_files;
        int namesResId = R.array.Audio601545_track_titles;
        int descriptionsResId = R.array.Audio601545_track_descriptions;
        int typesResId = R.array.Audio601545_track_types;

        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID", namesResId);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void refreshList () {
        if (recyclerView == null)
            return;

        // The adapter is created on first use and only has its playlist replaced after that.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist,
                R.layout.audio_list_row_audio601545));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();

        // Autoplay waits until both a playlist and the service exist; until then the flags stay
        // for onServiceConnected.
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts only while the service is stopped, or paused on another
                // playlist. Either way the request is consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Example: a service paused on this playlist, or playing anything, is left alone,
                // but the pending flag is still cleared below.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared under a fixed name, holding the PLAYLIST_MODE and REPEAT_MODE keys;
     * list position uses Activity.getPreferences instead, a per-activity file.
     */
    private SharedPreferences getPreferences () {
        return this.getSharedPreferences("com.quanevia.app.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode () {
        // The stored preference always has a default, so the playlist and service fallbacks are
        // reached only when getSharedPreferences returns null.
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode getRepeatMode () {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatPref () {
        Playlist.RepeatMode mode = null;

        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            // valueOf throws if the stored name is not a RepeatMode constant; with nothing stored
            // the default is OFF.
            mode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShufflePref () {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            // Same as loadRepeatPref, with SEQUENTIAL as the default under PLAYLIST_MODE.
            mode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition () {
        int pos;

        // Reads listIndex from Activity.getPreferences, not from the shared file above; with
        // nothing saved it scrolls to row 0.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            pos = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void saveListPosition () {
        if (layoutManager != null) {
            // The first fully visible row is saved; if none is, row 0 is saved. The playlist's
            // player state and current index go into the same file.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", pos);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist () {
        // True when both exist and the service's playlist matches this one; most playback routing
        // checks this.
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    // **** State info

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings () {
        boolean result;
        // Before API 23 no separate grant is needed, so the result is always true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    private boolean isCellularPhone () {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
        // telephony.
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted () {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ***** Refresh progress in the action bar

    // Shows the progress now, or remembers to show it once the menu item exists.
    private void showRefreshProgress () {
        if (refreshMenuItem != null) {
            // The refresh item shows the progress layout in place of its icon, and the deferred
            // request is cleared.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    private void hideRefreshProgress () {
        // A null action view puts the icon back.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        progressWhenReady = false;
    }

    private void refreshPlaybackUi () {
        // Looked up on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist. Once prepared it gets
            // the duration as max, the current position and the total time, and the progress
            // updater starts if playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached, no text is set, or it
                    // shows no_track, so an error message already shown stays.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);

                // A new listener is installed on each refresh; only user drags seek, and only
                // while this playlist is playing, but the time label follows either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Nothing of this playlist is playing: the controls reset to zero times, the
                // no_track title and the play button, and the list is redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist () {
        // The manager reads the playlist from its static current playlist, so it is set before the
        // service is started.
        Intent intent = new Intent("com.quanevia.app.Audio601545.PlaylistManager.action.SAVE", null, this,
            Audio601545_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio601545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTimeBlinker () {

        // Stopping may leave the time hidden, so make it visible again.

        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quanevia.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quanevia.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
