/*
 * Runs one fixed audio playlist screen: a RecyclerView of tracks plus a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar, times and title) that drives a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies. onCreate builds the playlist from
 * resource arrays, or, when tracks need expanding, asks a playlist manager service to load or
 * expand it, with results arriving as local broadcasts. onStart binds both services and registers
 * three receivers, and onStop releases them. The connection callback reconciles the activity's
 * playlist with the service's and consumes autoplay once. Track-info dialog and permission steps
 * keep their state in fields that survive recreation.
 */
package com.quanevia.app;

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

public class Audio601414 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();

    /**
     * The list shown and played. It is null until onCreate builds it or a playlist manager
     * broadcast delivers one, and it may be swapped for the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle, and several paths compare it with the no_track string to decide whether the
     * title may be overwritten.
     */
    private String statusText;
    /**
     * Created on first use and then reused, so a new message replaces the text of the shown toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Created with the activity, so posted runnables run on the main thread; metadata callbacks
     * use it to touch dialogs and fields.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not read yet; onCreate fills it from AppUtils, and share text uses it to look up
     * the app name.
     */
    int themeIndex = -1;
    private int toolbarColor;
    /**
     * Default ARGB colours used until applyThemeColors runs; the controls' icons and texts take
     * activeColor, while the shuffle and repeat indicators take inactiveColor when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected; serviceStarting turns true when a bind
     * is requested. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Switches that decide which context-menu entries are offered and whether they act; all start
     * true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the track resource arrays hold expandable tracks. Then the playlist comes from the
     * playlist manager instead of being built here, the refresh action is shown, and onStop saves
     * the playlist back. Kept across recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. The connection callback
     * or refreshList clears it once autoplay has been decided.
     */
    private boolean autoPlayOnStart;

    /**
     * Screen rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * precedence over autoPlayOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * The set-as-sound action and track waiting on a permission answer; -1 in either means nothing
     * is pending. Every outcome of the permission flows resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * refreshMenuItem holds the toolbar refresh item while it exists. refreshSpinning remembers
     * that the progress spinner should show; it is set when progress starts before the menu exists
     * and is saved in the bundle. needRefreshAction decides whether the refresh item stays in the
     * menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefreshAction;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheApi cacheHandle;

    /**
     * Views looked up lazily by the set* helpers. onStop nulls seekBar and titleView so they are
     * looked up again on return.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;
    /**
     * Taken from the cache binder; the context-menu actions fall back to sending intents to
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;
    /**
     * Started by each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Each run of the blinker's runnable flips the current-time text between visible and
     * invisible, so repeated ticks make it blink. Pause starts the blinker; stopTitleBlink stops
     * it and forces the text visible again.
     */
    private boolean blinkVisible = false;
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Polls the service once a second while it plays. It reschedules itself only when isPlaying is
     * still true, so the loop ends by itself after pause or stop; refreshPlaybackUi restarts it. A
     * position of -1 means unknown and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            // onStop nulls seekBar, so a pending run after stop ends here without rescheduling.
            if (seekBar == null)
                return;
            int position = audioService.getPosition();
            String time;
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                time = "0:00";
            }
            setCurrentTimeText(time);
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Receives the AudioService. When it connects, the UI is refreshed, the blinker starts for a
     * paused current playlist, playlists are reconciled and pending autoplay is consumed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service taken from serviceReference may be null. Every use below checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            // Set before refreshPlaybackUi so that later binds are not requested again while this
            // one holds.
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // If the service holds no tracks, it takes this playlist without resuming. If it holds
            // the same playlist, the activity adopts the service's instance and gives it to the
            // adapter, so both share one current index and state. A different playlist in the
            // service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is consumed once. An explicit AutoPlayTrack wins over autoPlayOnStart,
                // and both are cleared so a later rebind does not start playback again. A fresh
                // launch leaves a service that is busy with this playlist alone.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || !isCurrentPlaylistPlaying())
                        playTrackAt(0);
                    autoPlayOnStart = false;
                }
            }
            // Modes are redrawn here because the indicator views exist now and the modes may
            // depend on the playlist just reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService. It selects the shared cache file first, merges the
     * per-activity file into it, and only then starts CacheSyncTask, so the sync reads the merged
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio601414_cache.dat");
            // A new task per connection; onStop cancels it and drops the reference.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio601414.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * True when the service holds a playlist that isSameAs this one, whether or not audio is
     * sounding; false when either side is null. Broadcast handling, button states and seeking all
     * depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService == null || playlist == null)
            return false;
        return playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the shared checker whether the "material" parent can be reached from here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Class names of possible parent activities, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601414_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Binds the audio service with the START action and a player-type extra of 0, binds the cache
     * service, and registers the three local receivers. Each receiver is created only when its
     * field is null, so a repeated onStart without onStop does not register twice.
     * broadcastManager comes from onCreate, which the lifecycle runs first.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.quanevia.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Every playback broadcast AudioServiceReceiver acts on; TRACK_CHANGED is received but
            // handled by an empty branch.
            IntentFilter intentFilter = new IntentFilter("com.quanevia.app.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quanevia.app.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quanevia.app.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quanevia.app.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            // Replies from the playlist manager: loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quanevia.app.Audio601414.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Redraws controls from whatever service reference is still held; with none, it shows the
        // stopped "no track" state until the connection calls it again.
        refreshPlaybackUi();
    }

    /**
     * Only expandable playlists react on return. An EXPANDED status starts a new expansion; a
     * SAVED status reloads the saved file if it is older than 86400000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandStatus = Audio601414_PlaylistManager.getStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Sends LOAD to the playlist manager with the playlist file name and the maximum age.
     * PlaylistManagerReceiver handles the reply: PLAYLIST_LOADED installs the list, while
     * PLAYLIST_NOT_LOADED starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.quanevia.app.Audio601414.PlaylistManager.action.LOAD", null, this,
            Audio601414_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", "Audio601414_playlist.json");
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Saves the list scroll position, player state and current track into preferences before the
     * activity may be killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Keeps the track-info dialog data, a pending metadata item, the last live stream that had no
     * metadata, spinner and refresh flags, and the title text. The dialog's scroll offset is read
     * from the live view only while the dialog shows; otherwise the last stored trackInfoScrollY
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_REFRESH_SPINNING, refreshSpinning);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters receivers, and drops views so onStart sets
     * everything up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio601414_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also resets serviceStarting, so the next onStart binds again. A bind that has
        // not connected yet, or whose service disconnected, is released too.
        if (serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With titleView null, refreshPlaybackUi later rewrites the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress until the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A swatch of -1 leaves the control bar background alone. The text colour, which may also be
     * -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * With textColor -1, activeColor becomes the contrast colour of the toolbar theme's base
     * colour, if that theme exists; otherwise the given colour is used. inactiveColor blends the
     * theme base with activeColor, or equals activeColor without a theme. Buttons and time texts
     * get activeColor and both indicators inactiveColor; updateRepeatIndicator and
     * updateShuffleIndicator recolour the indicators later by mode.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBaseColor(this, toolbarThemeResId));
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeBaseColor(this, toolbarThemeResId), activeColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar and wires its buttons, restores dialog and refresh state from the
     * bundle, reads autoplay extras, then either builds the playlist from resources or hands
     * loading to the playlist manager. The theme colours come last, once the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio601414_activity_title);

        // The ViewStub is replaced by the music_controls layout. With View.NO_ID as inflated id,
        // the inflated root keeps the id from its layout.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // This activity handles every control click in onClick, keyed by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        // The layout must contain this view; later code calls recyclerView.getAdapter without a
        // null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getThemeId(this);
        }
        // true when the track info dialog was showing or its data was still being fetched
        boolean showingOrGettingTrackInfo = false;
        // A restored bundle means recreation, so dialog data and flags are copied back. A saved
        // pending item means metadata was still being fetched, which counts as showing track info
        // for the load decision below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingOrGettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null)
                showingOrGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Shows the last title at once instead of the default text.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean(BUNDLE_REFRESH_SPINNING);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // For example, a rotation supplies a bundle and gives false, and a launch with
        // fromNotification=true gives false, while a normal first launch gives true.
        autoPlayOnStart = savedInstanceState == null &&
          !(intent != null && intent.getBooleanExtra("fromNotification", false));
        // When the manager is idle, the playlist type is decided here. Expandable tracks go
        // through a load of the saved file, with a maximum age of 0 instead of 24 hours when the
        // track-info dialog was up. Other playlists are built straight from the four resource
        // arrays.
        if (!Audio601414_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio601414_track_types, R.array.Audio601414_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistIfStale(showingTrackInfo || showingOrGettingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio601414/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio601414_track_files,
                    R.array.Audio601414_track_titles, R.array.Audio601414_track_descriptions,
                    R.array.Audio601414_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The activity's class name serves as the playlist id, which download intents
                // later send as PLAYLIST_ID.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                // audioService is normally still null here, so refreshList only fills the list,
                // and autoplay waits for onServiceConnected.
                refreshList();
            }
        } else {
            // The manager is busy, so no new request is sent. A fresh start recomputes the
            // expandable flag, a recreation keeps the bundle's value, and an expansion in progress
            // shows the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio601414_track_types, R.array.Audio601414_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio601414_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
          this,
          (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar-theme colours until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a metadata lookup so its callback no longer posts dialogs for this instance, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refreshes a dialog each time it is shown. For track info, every section (artist, album,
     * year, stream info, description) shows its heading, rule and text only when the field is
     * non-empty and hides all three otherwise. An empty title falls back to the track_has_no_title
     * string. Showing the progress dialog starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posted so the scroll runs after the description has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // The lookup depends on the track. A live stream is looked up over the network unless
            // its uri equals lastBadHtml, in which case empty metadata is shown at once. An asset
            // is read through its file descriptor, and any other uri goes to MetadataTask. Every
            // path ends in showTrackInfo, which removes this dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewLastBad(trackItem.uri)) {
                            MetadataTaskCallback listener = new MetadataTaskCallback() {
                                @Override
                                public void onMetadata(StreamMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }
                            };
                            StreamInfoTask metadataTask = new StreamInfoTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        MetadataTaskCallback listener = new MetadataTaskCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(trackItem, metadata);
                            }
                        };
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = trackItem.uri;
                                // Without a playlist, the built-in playlist name is used as the
                                // folder.
                                String audioFolder = playlist != null ? playlist.folder : "Audio601414/playlist_4";
                                // Asset tracks live under playlist.folder when one is set.
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            showToast(getString(R.string.error_getting_metadata, trackItem.uri));
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // A progress dialog restored without a saved item has nothing to fetch, so it
                    // removes itself.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * The track-info view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset. Both closing paths clear showingTrackInfo so
     * a recreation does not show the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                theDialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs also drops the pending item and removes the
                // dialog, so recreation does not restart it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                theDialog = progressDialog;
                break;
            default:
                theDialog = super.onCreateDialog(id);
                break;
        }
        return theDialog;
    }

    /**
     * Share always shows as an action when enabled. The refresh item stays only when
     * needRefreshAction is true, and a spinner requested before the menu existed (refreshSpinning)
     * starts now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current modes each time the menu opens. Shuffle
     * maps SEQUENTIAL to "off" and anything else to "on"; repeat defaults to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                  getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, in this activity's private preferences. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the row saved by saveListPosition, 0 if none was saved. refreshList calls it
     * after each adapter change.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        int index = 0;
        if (sharedPreferences != null) {
            index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Each context-menu action reads the row index from the item id and the action from the group
     * id. The set-as actions check write-settings access first; the cache actions use the bound
     * cache service when there is one and otherwise start AudioCacheService with an equivalent
     * intent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the track index as item id and the action as group id (see
        // onCreateItemContextMenu). An id of -1 is not a track.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_RINGTONE:
                // With settings access, storage permission is checked next. Without it, the user
                // is first sent to grant it, and onActivityResult resumes the same request.
                if (ringtoneEnabled && canWriteSettings()) {
                    applySetAsWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                } else if (ringtoneEnabled) {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                }
                break;
            case MENU_NOTIFICATION:
                if (notificationEnabled && canWriteSettings()) {
                    applySetAsWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                } else if (notificationEnabled) {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                }
                break;
            case MENU_ALARM:
                if (alarmEnabled && canWriteSettings()) {
                    applySetAsWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                } else if (alarmEnabled) {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                }
                break;
            // Shares the row's now-playing text, or "listening to" plus the app name when the row
            // yields no text.
            case MENU_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // A fresh request code keeps each autoplay PendingIntent distinct, because
            // PendingIntents with the same code and an equal intent are matched as one. The PLAY
            // intent carries the track, the playlist id, the manager prefix, an optional title,
            // and a PendingIntent that reloads the saved playlist file. It is handed to the cache
            // service along with the download.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        String autoPlayTitle = audioItem.title;
                        Intent intent = new Intent("com.quanevia.app.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.quanevia.app.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.quanevia.app.extra.PLAYLIST_MANAGER_PREFIX", Audio601414_PlaylistManager.getActionPrefix());
                        if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                            intent.putExtra("com.quanevia.app.extra.TITLE", autoPlayTitle);
                        }
                        Intent loadIntent = Audio601414_PlaylistManager.createLoadIntent(this, "Audio601414_playlist.json");
                        intent.putExtra(
                          "com.quanevia.app.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0)
                        );
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quanevia.app.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.quanevia.app.extra.AUTOPLAY", true);
                                intent.putExtra("com.quanevia.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quanevia.app.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.quanevia.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Unlike the other cache actions, cancelling needs the bound service and has no intent
            // fallback.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.quanevia.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quanevia.app.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Both entries play through the same path; the service decides whether a cached copy
            // is used.
            case MENU_PLAY:
            case MENU_PLAY_FROM_CACHE:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds, matching the rows for which the menu offered them.
            case MENU_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaying && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, the service seeks to 0 and the cache entry is reset; for any
            // other track only the cache entry is reset. The list redraws only when something was
            // reset.
            case MENU_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    boolean progressChanged = false;
                    if (isPlaying && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemNumber(playlist.getItemUri(trackIndex), 0);
                        }
                        progressChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemNumber(playlist.getItemUri(trackIndex), 0);
                        progressChanged = true;
                    }
                    if (progressChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Play hands this playlist to the service and asks for its current index (0 with no playlist).
     * Previous and next go through the service when it holds this playlist, and otherwise only
     * move the local cursor and redraw. Shuffle toggles, while repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int vId = v.getId();
        if (vId == R.id.play) {
            if (this.audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (vId == R.id.prev) {
            boolean isPlaying = isCurrentPlaylistPlaying();
            if (isPlaying) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (vId == R.id.next) {
            boolean isPlaying = isCurrentPlaylistPlaying();
            if (isPlaying) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (vId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (vId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", and a remote item then appends its uri after a space. An item without a
     * title uses its uri alone, with no details. The result is wrapped in the listening_to string,
     * or is "" when nothing was found.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingTitle = "";
        if (audioItem != null) {
            nowPlayingTitle = audioItem.title;
            if (nowPlayingTitle == null || nowPlayingTitle.length() <= 0) {
                nowPlayingTitle = audioItem.uri;
                if (nowPlayingTitle == null || nowPlayingTitle.length() <= 0) {
                    nowPlayingTitle = "";
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingTitle += " (";
                    if (hasArtist) {
                        nowPlayingTitle += artist;
                        if (hasAlbum) {
                            nowPlayingTitle += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingTitle += album;
                        if (hasYear) {
                            nowPlayingTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingTitle += year;
                    }
                    nowPlayingTitle += ")";
                }
                if (audioItem.isRemote()) {
                    nowPlayingTitle = (nowPlayingTitle.length() > 0 ? nowPlayingTitle + " " : nowPlayingTitle) + audioItem.uri;
                }
            }
        }
        return nowPlayingTitle.length() > 0 ? getString(R.string.listening_to, nowPlayingTitle) : "";
    }

    /**
     * The saved preference wins. Because it defaults to OFF, the playlist and service fallbacks
     * are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as both the preference default and the final
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.quanevia.app.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name; the
     * setters write only name() values.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
          ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
          : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
          ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
          : null;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. With a service present, pending autoplay starts only if the service is stopped, or
     * paused on a different playlist, so a track paused in this playlist is not restarted. Both
     * autoplay flags are cleared either way.
     */
    private void refreshList() {
        if (this.recyclerView == null)
            return;
        RecyclerView.Adapter thisAdapter = recyclerView.getAdapter();
        if (thisAdapter == null) {
            thisAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601414);
            recyclerView.setAdapter(thisAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)thisAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Row menus encode the track index as item id and the action as group id. Invalid indexes get
     * no menu, and a null item gets only a generic title. Cache entries come from the cache
     * service's record for the uri, or an empty record when the item or service is missing.
     */
    @Override // PlaylistAdapter.ContextMenuCreator
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
            // The cache and playback entries are offered where their handlers act on this row.
            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                menu.add(MENU_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(MENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
            CacheItem cacheItem = item != null && audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(MENU_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            }
            if (cacheItem.cached) {
                menu.add(MENU_PLAY_FROM_CACHE, index, 0, R.string.audio_context_menu_play_from_cache);
                menu.add(MENU_DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete_from_cache);
            }
            menu.add(MENU_PLAY, index, 0, R.string.audio_context_menu_play);
            // Pause and stop are offered only for the service's current track in this playlist.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
            if (current) {
                menu.add(MENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                menu.add(MENU_STOP, index, 0, R.string.audio_context_menu_stop);
            }
            if (current || (audioService != null && audioCacheService != null)) {
                menu.add(MENU_RESET_POSITION, index, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * Negative indexes, such as a position no longer in the adapter, are ignored.
     */
    @Override // PlaylistAdapter.ItemClickListener
    public void onItemClick(int index) {
        if (index < 0)
            return;
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The current index is set first so the list and the PLAY intent agree. The item is read
     * through the adapter, and nothing is sent without both an item and a service. If the service
     * is not bound, the play intent itself is used to bind again; otherwise the controls redraw at
     * once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter == null ? null : (AudioItem)playlistAdapter.getItem(index);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next refreshPlaybackUi to rewrite the title from the service.
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * System settings need a runtime grant only from API 23; earlier versions allow writing, so
     * this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending action, then asks first and opens the system write-settings screen only
     * on OK. Cancelling either path clears the pending values; the screen's result comes back in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          permissionIntent.setData(Uri.parse("package:com.quanevia.app"));
                          startActivityForResult(permissionIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                          break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                          break;
                  }
              }
          },
          new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
              }
          }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen, the recorded action continues if access was granted
        // and is dropped otherwise.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySetAsWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony for the ringtone type. Each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast
                          .makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                          .show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.quanevia.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast
              .makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
              .show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null ||
          telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Gives the manager an empty playlist with current modes and this activity's id, then sends
     * the four track resource ids and the file name with save-after-expanding set.
     * PLAYLIST_EXPANDED or ERROR_EXPANDING ends the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quanevia.app.Audio601414.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio601414_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio601414/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio601414_PlaylistManager.setCurrentPlaylist(
          builder.build()
        );
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601414_track_files);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601414_track_titles);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601414_track_descriptions);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601414_track_types);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", "Audio601414_playlist.json");
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * The playlist goes through the manager's static setter before the SAVE intent, and the
     * manager saves it to the shared file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quanevia.app.Audio601414.PlaylistManager.action.SAVE", null, this,
            Audio601414_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", "Audio601414_playlist.json");
        Audio601414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks storage permission before setting a sound. When Android suggests a rationale, a
     * dialog asks first; otherwise the system request runs at once. The set-as request code
     * doubles as the permission request code, so onRequestPermissionsResult knows which sound type
     * to set.
     */
    private void applySetAsWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(
                                    Audio601414.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode
                                  );
                                  break;
                              case DialogInterface.BUTTON_NEGATIVE:
                              default:
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                                  break;
                          }
                      }
                  },
                  new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          pendingRequestCode = -1;
                          pendingTrackIndex = -1;
                      }
                  }
                );
            } else {
                // The answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set at once and the pending values are
            // cleared.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and branches on which, so negative and default clear
     * the pending values the same way.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, clickListener)
          .setNegativeButton(android.R.string.cancel, clickListener)
          .setOnCancelListener(cancelListener)
          .create();
        dialog.show();
    }

    /**
     * Uses pendingTrackIndex, since the result carries only the request code. grantResults can be
     * empty when the request was interrupted, which counts as denied. Pending values are cleared
     * after any code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shuffle entries leave handled false, so the superclass still sees them. Repeat entries count
     * as handled only with a playlist. Refresh saves the scroll position before expanding so the
     * list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                Intent intent = null;
                String nowPlayingTitle = "";
                // A prepared service supplies the text, unless it is the no_track placeholder, and
                // a remote current item adds its uri. Without one, the local playlist's current
                // item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        nowPlayingTitle = (nowPlayingTitle.length() > 0 ? nowPlayingTitle + " " : nowPlayingTitle) + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingTitle = buildNowPlayingText(audioItem);
                }
                if (nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingTitle);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * May be called from a metadata task, so all dialog and field changes are posted to the main
     * thread. Lookup state is cleared first so a recreation does not restart it. Artist, album and
     * year are always emptied here, which hides their sections.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream info block from the metadata: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        trackInfoShoutcast =
                          getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // A live stream without metadata is remembered, so it is not looked up again.
                    if (isNewLastBad(item.uri) && item.type.isLiveStream() && (metadata == null || metadata == StreamMetadata.empty()))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri returns false.
     */
    private boolean isNewLastBad(String uri) {
        if  (uri != null && !uri.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * True when the cache service is bound, the name is non-empty, and the file at the service's
     * path for that name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
          && new File(audioCacheService.getItemFilePath(fileName)).exists();
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. A state change updates
     * the controls and blinker and redraws the rows for that state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean isPlaying = isCurrentPlaylistPlaying();
            if (!isPlaying)
                return;
            if ("com.quanevia.app.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateName = intent.getStringExtra("com.quanevia.app.extra.STATE");
                intent.getIntExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the service must send
                // PlaybackState constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // When stopped, the title is cleared unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.quanevia.app.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.quanevia.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.quanevia.app.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // Empty text becomes the placeholder. New text while stopped becomes "" when a
                // non-placeholder title is already shown.
                String nowPlayingText = intent.getStringExtra("com.quanevia.app.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.quanevia.app.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.quanevia.app.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Recognises the set and error actions from SetRingtoneService; neither branch does anything.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quanevia.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quanevia.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists delivered by the manager. The loaded case saves the playlist back and
     * refreshes the controls; the expanded case ends the spinner. Modes always come from the
     * activity, not from the delivered list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list; true also when the service holds no playlist.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio601414_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    cloneStateUpdateService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the tracks are expanded from resources.
                expandPlaylist();
            } else if ("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quanevia.app.Audio601414.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio601414_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    cloneStateUpdateService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.quanevia.app.Audio601414.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // PlaylistStatus constant, so the manager must send constant names. Only
                    // ERROR_EXPANDING stops the spinner here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The blinker is stopped only when the time view exists, since that view must be made visible
     * again.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Installs a new playlist in the service while keeping its playback. If the service holds a
     * different logical playlist, it returns without installing. Otherwise, unless the service's
     * list is identical to the current one, the new list's current index is found again: the
     * service's index if it still names the playing item, else the item, else its uri. The
     * service's state is copied and the playlist installed.
     */
    private void cloneStateUpdateService(Playlist playlistToUse) {
        if (audioService != null && playlistToUse != null) {
            Playlist fromPlaylist = audioService.getPlaylist();
            if (fromPlaylist != null) {
                Playlist.prepare();
                if (!fromPlaylist.isIdenticalTo(playlist)) {
                    if (!fromPlaylist.isSameAs(playlistToUse)) {
                        return;
                    }
                    int trackIndex = fromPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSameTrack(fromPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // the index may point to another track, so look the playing item up
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            trackIndex = playlistToUse.indexOf(playingItem);
                            if (trackIndex == -1) {
                                trackIndex = playlistToUse.indexOfUri(playingItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlistToUse.isValidIndex(trackIndex)) {
                        playlistToUse.setCurrentIndex(trackIndex);
                    }
                }
                playlistToUse.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlistToUse);
            audioService.playlistIndex = 0;
        }
    }

    /**
     * Reads the seek bar again each time. When the service holds this playlist and is prepared, it
     * sets maximum, position and times, and restarts the one-second updater when playing.
     * Otherwise the seek bar is disabled and zeroed, the times show "0:00", the title shows the
     * placeholder, and the rows redraw.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlaying = audioService != null && isCurrentPlaylistPlaying();
            if (isPlaying) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Replaces the title only when the view was dropped, no title was recorded, or
                    // the placeholder is shown, so an error message set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener each refresh replaces the previous one. Only user drags seek, and
                // only while the service holds this playlist; the time text follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser)
                            return;
                        if (audioService == null) {
                            return;
                        }
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrentPlaylistPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrentPlaylistPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Records the title even if the view is missing, so later checks and the saved bundle see it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * The mode goes to the service, the playlist, the indicator and preferences, the last read
     * first by getRepeatMode. The toast is skipped for null or empty text, as the menu path passes
     * null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The local playlist shuffles when SHUFFLE is chosen. The service's playlist shuffles only
     * when its order differs from the local one; when both are the same adopted instance it is
     * already shuffled and is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, and ALL_TRACKS the plain icon; the colour filter from the switch is applied
     * last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null)
            return;
        int color;
        switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor; SHUFFLE keeps the current icon and uses
     * activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;
        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With the menu item present, the spinner view replaces the icon at once. Without it,
     * refreshSpinning stays true so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        boolean spinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            spinning = false;
        }
        // remembered so the progress can start once the menu is ready
        refreshSpinning = spinning;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Track-info dialog state, copied into and out of the bundle so the dialog can be shown again
     * after recreation.
     */
    private boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * pendingItem is the track whose metadata is being fetched, and trackInfoTask is the running
     * lookup; both are cleared when it finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * The last live-stream uri that returned no metadata; isNewLastBad skips a new lookup for it.
     * Saved in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Bundle keys for the values saved in onSaveInstanceState and read in onCreate.
     */
    private static final String BUNDLE_REFRESH_SPINNING = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; any other id goes to the superclass.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids, each naming one row action; the item id carries the track index.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_FROM_CACHE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_FROM_CACHE = 19;

    /**
     * Set-as request codes, also used as permission request codes and stored in
     * pendingRequestCode. 50 marks the return from the write-settings screen.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute; the background work reads this activity's fields through it.
         */
        Audio601414 activity;

        /**
         * Checks every playlist item against the cache service. A cached flag is dropped when
         * caching is off or the file is gone, and a DOWNLOADED record is flagged or reset to NONE.
         * With a service present, queued items restart when auto download is on, and stale PLAYING
         * or STREAMING records become STOPPED. Returns whether any record changed.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean needRefresh = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean persistCache = CacheSettings.isCachingEnabled();
                boolean refetchData = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            // With a service holding another playlist, currentItem is empty, so no
                            // row counts as current.
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isItemPresent(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean result = persistCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!result) {
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean result = persistCache && activity.cachedFileExists(cacheItem.fileName);
                                        if (result) {
                                            activity.audioCacheService.setItemFlag(trackUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                                // Taken from the snapshot read before the updates above, so queue
                                // and playback checks see the earlier state.
                                CacheItem.CacheState initialState = cacheItem.state;
                                if (refetchData && initialState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else {
                                    if (initialState == CacheItem.CacheState.PLAYING || initialState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaying || !isCurrent) {
                                            activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                }
                            }
                            // The playing row gets STREAMING, PLAYING or PAUSED from the service;
                            // a current row that is neither playing nor paused is left as it is.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(trackUri, newState);
                                needRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; rows whose record already
                    // matches skip to the next.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.audioCacheService.isItemPresent(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean result = persistCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (result) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean result = persistCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (result) {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            return needRefresh;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the task finished uncancelled and some record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean needRefresh = (Boolean)result;
            if (!this.isCancelled() && needRefresh) {
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
