/*
 * Runs a one-playlist audio screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle, repeat, cache and set-as-sound requests on to bound services.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes each of these; audioService and cacheService stay null until their
 * ServiceConnection callbacks fill them. When the track resources hold expandable tracks,
 * Audio601534_PlaylistManager loads, expands and saves the list through startService, hands
 * playlists over with setCurrentPlaylist and getCurrentPlaylist, and reports back through
 * PlaylistManagerReceiver. Playback state returns through AudioServiceReceiver and a one-second
 * progressUpdater loop, while track info, modes and scroll position persist through the
 * saved-instance Bundle and SharedPreferences.
 */
package com.quanevia.app;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * onClick serves the transport and indicator buttons, matched by view id. The two PlaylistAdapter
 * interfaces route a row tap to onItemClick and a long-press to onCreateItemContextMenu, which
 * fills the menu that onContextItemSelected later handles.
 */
public class Audio601534 extends AndromoActivity
        implements View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuCreator {

    //--------------------------------------------------------------------------------------------------
    // MEMBER VARIABLES
    //--------------------------------------------------------------------------------------------------

    private static boolean firstLaunch = true;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getThemeId. After that it is only passed to
     * AppUtils.getAppName, to build the fallback share text.
     */
    int themeId = -1;

    /**
     * Holds the swatch background colour that onToolbarSwatchReady applies to the music controls
     * bar. It is written only when that callback gets a colour other than -1.
     */
    private int controlsColor;

    /**
     * True when Playlist.hasExpandableTracks finds expandable entries in the track resources. The
     * list then comes from the playlist manager, is saved in onStop and is reloaded or re-expanded
     * in onRestart. The flag survives restarts under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * Starts the first track once. It is set only on a fresh launch that has no saved state and
     * did not come from the notification. Whichever of refreshList or audioConnection first has
     * both a playlist and a service consumes it and clears it.
     */
    private boolean autoPlayOnStart;

    /**
     * Assigned in onCreate. playTrack, onClick and the receivers dereference it without a null
     * check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text passed to setTrackTitle. Several paths compare it with R.string.no_track to
     * decide whether a real title is showing. It is saved as "StatusText" and shown again in
     * onCreate.
     */
    private String statusText;

    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Recomputed by applyThemeColors. The primary colour tints play, pause, prev, next and the
     * time and title texts. The secondary colour tints the shuffle and repeat icons while their
     * mode is off.
     */
    private int primaryColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;

    /**
     * Both remain null until their ServiceConnection fires. onDestroy clears audioService, but
     * onStop does not, so a restarted activity can still hold the earlier reference.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each receiver is non-null exactly while it is registered. onStart creates and registers it
     * only when it is null, and onStop unregisters it and nulls it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * These views are found lazily by the setters and refreshPlaybackUi. onStop nulls
     * trackTitleView and seekBar so that they are looked up afresh after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called, which stops onStart from binding again while the connection is still
     * pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set only once the cache service has connected, and cleared in onStop or on disconnect.
     */
    private boolean cacheBound;

    /**
     * These flags start true and gate which long-press entries onCreateItemContextMenu adds.
     * onContextItemSelected checks them again before it acts.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * showShareAction decides in onCreateOptionsMenu whether the toolbar share item is pinned as
     * an action or removed from the menu.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Toggled by the blinker runnable on each tick, which alternates the current-time view between
     * visible and invisible while playback is paused.
     */
    private boolean timeBlinkOn = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread. Work from the
     * metadata callbacks goes through it before touching dialogs or views.
     */
    private final Handler handler = new Handler();

    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * replays the request once the item is created. It is saved as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for an expandable
     * playlist and is saved across restarts.
     */
    private boolean needRefreshAction;

    /**
     * Set only when the menu keeps the refresh item. showRefreshSpinner and hideRefreshSpinner
     * swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list on screen. It may be replaced by the service's own Playlist object in
     * onServiceConnected, or by the manager's object in PlaylistManagerReceiver, so the two can
     * end up as one instance.
     */
    private Playlist playlist;

    /**
     * Holds the sound request code (1 ringtone, 2 notification, 3 alarm) and the row position
     * while the write-settings screen or the storage permission prompt is open. A value of -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Started on each cache connection and cancelled in onStop, so no reconciliation runs while
     * the activity is stopped.
     */
    private CacheSyncTask cacheTask;

    private CacheApi cacheHandle;

    private LocalBroadcastManager broadcastManager;

    /**
     * True while the track-info dialog (id 2) should show. The OK and cancel listeners clear it.
     * It is saved, and it gates onPrepareDialog and the scroll-offset save.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
    /**
     * Inflated in onCreateDialog for dialog 2 and kept, so that onPrepareDialog and
     * onSaveInstanceState can reach its views.
     */
    private View trackInfoView;
    /**
     * The values displayed in the track-info dialog. showTrackInfo writes them,
     * onSaveInstanceState saves each one, and onCreate restores them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. A non-null value means a lookup is pending. It is
     * saved as a parcelable under "GettingTrackInfo", and onCreate treats its presence as a reason
     * to reload the playlist with maxAge 0.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled in onDestroy or when the progress dialog is
     * cancelled, and showTrackInfo nulls it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * The URI of the last live stream whose lookup returned no metadata. isNewBadHtml compares
     * against it so that the same stream skips the network lookup the next time.
     */
    volatile String lastBadHtml;

    /**
     * Read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * A static checker shared by all instances. isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.AppChecker navigationChecker = new AndromoActivity.AppChecker();

    //--------------------------------------------------------------------------------------------------
    // SIMPLE METHODS
    //--------------------------------------------------------------------------------------------------

    @Override
    protected void setContentView() {
        // Installs audio_main. That layout must contain R.id.recycler, because onCreate uses the
        // recycler view without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio601534_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventAction() {
        // Yields "audio_event": "Audio" lowercased to "audio", with "_event" appended.
        return "Audio".toLowerCase() + "_event";
    }

    //--------------------------------------------------------------------------------------------------
    // SETUP METHODS
    //--------------------------------------------------------------------------------------------------

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Becomes true when the saved state still holds a pending lookup item. It is then used to
        // force a fresh playlist load with maxAge 0.
        boolean gettingTrackInfo = false;

        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio601534_activity_title);

        // Bind to player control buttons.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // With the inflated id set to NO_ID, the inflated root keeps whatever id its own
        // music_controls layout gives it. onToolbarSwatchReady later looks the controls up by
        // R.id.music_controls.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controlsRoot = viewStub.inflate();
            if (controlsRoot == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by updatePlayPauseButtons. Either way both route to
        // onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat share the activity as their listener. A missing button is
        // skipped rather than treated as an error.
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Used without a null check. A layout without R.id.recycler fails here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fetched when still unset, so a value already held by this instance is kept.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // The keys here must match those that onSaveInstanceState writes, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a track-info lookup was running when the state was saved.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0, the top, when no offset was saved because the dialog was closed.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the last title right away, before the service connects and refreshPlaybackUi
            // decides what to display.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An "AutoPlayTrack" of -1, or no such extra, means no specific track was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: after a rotation savedInstanceState is non-null, so the flag is false. A tap on
        // the notification sets fromNotification, which also makes it false. Only a fresh launch
        // from elsewhere autoplays.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, no new request is made here. The result then
        // arrives through PlaylistManagerReceiver after onStart registers it.
        if (!Audio601534_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio601534_track_types,
                    R.array.Audio601534_track_files);
            if (playlistExpandable) {
                // Load up list to get files.
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent to the manager as
                // MAX_AGE_MILLISECS.
                long maxAge = 24 * 60 * 60 * 1000;
                // A max age of 0 is sent while track info is shown or being fetched.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // makes the receiver call expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // Build playlist from the track resources.
                Playlist.PlaylistBuilder nameBuilder = new Playlist.PlaylistBuilder(this);
                // The same name as in expandPlaylist and as the asset-folder fallback in
                // onPrepareDialog, so the built and expanded lists use one folder.
                nameBuilder.name = "Audio601534/playlist_5";
                Playlist.PlaylistBuilder builder =
                        nameBuilder.fromResources(this,
                                R.array.Audio601534_track_files,
                                R.array.Audio601534_track_titles,
                                R.array.Audio601534_track_descriptions,
                                R.array.Audio601534_track_types);
                // getShuffleMode and getRepeatMode read the saved preferences first, because
                // playlist is still null here. The id is the class name, the same as in
                // expandPlaylist.
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();

                // audioService is still null during onCreate, because binding starts in onStart.
                // refreshList therefore only installs the adapter and restores the scroll, and
                // autoplay waits for audioConnection.
                refreshList();
            }

        } else {
            // Only a fresh start recomputes these. A restart keeps the restored flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio601534_track_types,
                        R.array.Audio601534_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The menu usually does not exist yet, so this normally just sets
            // startProgressWhenReady for onCreateOptionsMenu to replay.
            if (Audio601534_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume rockers will now control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this same call.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The WindowManager cast assumes the window service is present. The rotation is recorded
        // only when a default display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the colours from the toolbar theme. onToolbarSwatchReady can later
        // reapply them with a swatch text colour.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup with interruption and clears the pending item, so no lookup is left
        // marked as running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are managed by id: id 2 is the track-info box and id 3 is the progress spinner
        // shown during a lookup. Each is created once, and onPrepareDialog runs before every show.
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent. The reference is kept because onPrepareDialog fills
                // its fields each time the dialog shows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertBuilder =
                        new AlertDialog.Builder(this).setCancelable(true)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clearing the flag on OK or cancel stops
                                        // onSaveInstanceState from saving the scroll offset, and
                                        // keeps the content from being refilled.
                                        showingTrackInfo = false;
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                });

                dialog = alertBuilder.create();
                break;

            case 3:
                //noinspection deprecation
                dialog = new ProgressDialog(this);
                //noinspection deprecation
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);

                // Cancelling the spinner stops the lookup and removes dialog 3, so the next
                // showDialog(3) builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills five sections: title, artist, album, year and description. The title falls back to
        // track_has_no_title. Each other section shows its heading, line and text only when its
        // value is non-empty, and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String info;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        info = trackInfoTitle;
                    } else {
                        info = getString(R.string.track_has_no_title);
                    }
                    textView.setText(info);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll after size change.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Three routes start the lookup: a live stream goes through StreamInfoTask, an asset
            // goes through AssetInfoTask on a file descriptor, and any other item goes through
            // MetadataTask on its URI. Each route ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A null URI, or one equal to lastBadHtml, skips the network lookup. Example:
                    // a stream whose earlier lookup gave no metadata goes straight to the plain
                    // dialog.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataTaskCallback infoListener = new MetadataTaskCallback() {
                            @Override
                            public void onMetadata(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }

                    // Shows the title and description at once, with no status lines.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;
                MetadataTaskCallback infoListener = new MetadataTaskCallback() {
                    @Override
                    public void onMetadata(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    infoTask = assetInfoTask;
                    try {
                        // Asset path is relative to the playlist folder.
                        String fileName = item.uri;
                        // Example: uri "track1.mp3" with folder "Audio601534/playlist_5" opens
                        // "Audio601534/playlist_5/track1.mp3". A null or empty folder leaves the
                        // uri as it is.
                        String folder = playlist != null ? playlist.folder : "Audio601534/playlist_5";
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws an IOException when the asset cannot be opened as a
                        // descriptor, for example when it is missing.
                        assetInfoTask.execute(getAssets().openFd(fileName));
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure the lookup state is cleared and the spinner is swapped for a
                        // plain dialog, so the user still gets the title and description.
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // Posting defers the removal until onPrepareDialog has returned and
                            // the progress dialog has finished showing.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }

                MetadataTask fileInfoTask = new MetadataTask(infoListener);
                infoTask = fileInfoTask;
                fileInfoTask.execute(item.uri);

            } else {
                // With no item to look up, the spinner is removed on the next loop pass instead of
                // staying on screen.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // A null lastBadHtml makes any non-null URI count as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clears the task and the pending item before posting, so a state save in the meantime
        // does not mark the lookup as still running.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The callback may run off the main thread. The posted block runs on the handler's
            // main thread, where it can remove dialogs and show new ones.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String titleText;
                    // Compared by identity, so only the object that StreamMetadata.empty() returns
                    // counts as empty here.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (metadata.getStreamTitle().length() > 0) {
                            // Example: item title "Radio One" and stream title "Song A" give
                            // "Radio One", a blank line, then "Song A", using the platform line
                            // separator.
                            titleText = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            titleText = item.title;
                        }

                        String status;
                        // A non-zero online value selects the online text. The listener, peak,
                        // maximum and bitrate figures follow, each on its own line, for five lines
                        // in all.
                        if (metadata.online != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        status += lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);

                        trackInfoShoutcast = status;
                    } else {
                        titleText = item.title;
                        trackInfoShoutcast = "";
                    }

                    // artist, album and year are reset to empty, so onPrepareDialog hides those
                    // sections after a lookup. The description comes from the item, and the scroll
                    // returns to the top.
                    trackInfoTitle = titleText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The first show creates dialog 2, and every show runs onPrepareDialog to fill
                    // in the fields written just above.
                    showDialog(2);
                    // A live stream without metadata is remembered, so it is not looked up again.
                    if (isNewBadHtml(item.uri) && item.type.isLiveStream()
                            && (metadata == null || metadata == StreamMetadata.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change. onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 comes from requestWriteSettingsPermission. The result code is ignored and
            // the grant is checked again through canWriteSettings.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Continues to the storage-permission stage, which may prompt once more
                        // before the sound is set.
                        setSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // With the permission still refused, the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // -1 means no swatch background, so the controls keep their current colour.
        if (bgColor != -1) {
            controlsColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {

        // -1 means: derive the color from the toolbar theme.
        if (textColor == -1)
        {
            // Finds the contrast of the toolbar theme's base colour. With no toolbar theme
            // attribute, primaryColor keeps its previous value.
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBaseColor(this, toolbarThemeResId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // Without a toolbar theme the secondary colour equals the primary. With one, it is a blend
        // of the theme base colour and the primary.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int baseColor = ThemeUtils.getThemeBaseColor(this, toolbarThemeResId);
            secondaryColor = ThemeUtils.blendColor(baseColor, primaryColor);
        }
        // Play, pause, prev, next and the texts take the primary tint. Shuffle and repeat take the
        // secondary tint until updateShuffleIcon or updateRepeatIcon recolours them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. An EXPANDED status re-expands, a SAVED status
        // reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expandStatus = Audio601534_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect after the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service to get a reference to it.
        if (!serviceBound && !bindRequested) {
            // The flag is set before bindService so that a second onStart, or playTrack, does not
            // bind again while the connection is still pending.
            bindRequested = true;
            Intent startIntent = new Intent("com.quanevia.app.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheConnection sets cacheBound only once the service connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // These five actions match the branches in AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.quanevia.app.broadcast.STATE_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Listens for RINGTONE_SET and ERROR from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quanevia.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quanevia.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Listens for the five PlaylistManager results that PlaylistManagerReceiver handles.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quanevia.app.Audio601534.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // With no service yet, this draws the idle state. With a service kept from an earlier
        // start, it shows the live position.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skips the save while the manager is busy saving or expanding.
        if (playlistExpandable && !Audio601534_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with interruption stops the reconciliation loop at its next isCancelled
        // check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested is reset along with serviceBound so that onStart binds again. A bind that
        // has not connected yet, or whose service disconnected, is released too.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes refreshPlaybackUi and setTrackTitle look them up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stopped activity does not bring the spinner
        // back on the next menu creation.
        hideRefreshSpinner();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row so that refreshList can scroll back to it.
        saveScrollPosition();
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is either pinned as an action with its icon, or removed entirely.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner asked for before the menu existed is shown now that the refresh item can be
        // found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;

        // Runs before each menu display and checks the submenu entry that matches the current
        // mode. SEQUENTIAL maps to off, and any other shuffle mode maps to on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeResId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeResId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeResId = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(shuffleModeResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId = R.id.repeat_mode_off;
                // OFF, and any mode without its own case, leaves repeat_mode_off selected.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(repeatModeResId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Always reports that there is no current track, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                // Sends the service's stop action through startService. The item counts as handled
                // even when no service is connected.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                // Menu choices pass a null message, so no toast appears, unlike the shuffle and
                // repeat buttons.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.repeat_mode_single:
                // Repeat choices apply only when a playlist exists. Otherwise the item falls
                // through to the base class.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // The text comes from the service's now-playing text when the service is prepared,
                // otherwise from the playlist's current item, and otherwise from the app name.
                // Example: "Song A" on a remote item gives listening_to("Song A"), then a space
                // and the item's URI.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to listening_to with the app name.
                if (nowPlayingText.length() == 0) {
                    String appName = AppUtils.getAppName(this, themeId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
            }
            handled = true;
            break;

            case R.id.refresh:
                // Saves the scroll first, so that refreshList can return to the same row once
                // PLAYLIST_EXPANDED arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (album, artist, year)" and leaves out empty parts. For example, title "Song",
     * album "Best" and year "1999" give "Song (Best, 1999)". A remote item then gets its URI
     * appended after a space, and an item with no title uses the URI alone. The result is always
     * wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumEnabled = (album != null && album.length() > 0);
                boolean artistEnabled = (artist != null && artist.length() > 0);
                boolean yearEnabled = (year != null && year.length() > 0);
                // Example: artist "Band" and year "2001" with no album give "Song (Band, 2001)".
                // With only an album, the result is "Song (Best)".
                if (albumEnabled || artistEnabled || yearEnabled) {
                    trackTitle += " (";
                    if (albumEnabled) {
                        trackTitle += album;
                        if (artistEnabled) {
                            trackTitle += ", " + artist;
                        }
                        if (yearEnabled) {
                            trackTitle += ", " + year;
                        }
                    } else {
                        if (artistEnabled) {
                            trackTitle += artist;
                            if (yearEnabled) {
                                trackTitle += ", " + year;
                            }
                        } else {
                            if (yearEnabled) {
                                trackTitle += year;
                            }
                        }
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // A missing title falls back to the bare URI. A missing URI as well leaves the
                // argument to listening_to empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter. Later calls only swap in the current playlist
        // object.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio601534));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reapplies the row saved by saveScrollPosition, 0 when none was saved.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack is used once and then reset, whether or not a track actually started.
            // A track starts only if the service is stopped, or is paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same playlist does not autoplay, so the user's
                // paused position is kept. A service paused on another playlist, or a stopped one,
                // starts the track.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE under a fixed file name rather than one derived from
        // the class.
        return getSharedPreferences("com.quanevia.app.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // readRepeatPref falls back to OFF when the key is missing, so the stored or default
        // preference decides the mode. The playlist and service are consulted only when no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = readRepeatPref();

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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Applies the mode to the service, the local playlist and the icon, then persists it.
        // These may be one shared Playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is on disk before the toast shows.
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the secondary colour. ONE_TRACK shows the repeat-one
        // icon in the primary colour. ALL_TRACKS shows the plain icon in the primary colour.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a playlist that isSameAs the local one, whether it is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences pref = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (pref != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a RepeatMode
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(
                    pref.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode. The stored preference, defaulting to SEQUENTIAL, normally
        // decides.
        Playlist.ShuffleMode shuffleMode = readShufflePref();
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

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences pref = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (pref != null) {
            // valueOf throws IllegalArgumentException when the stored text is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    pref.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Shuffle reorders the local playlist. It then reorders the service playlist too, unless
     * hasSameOrder reports that list already has the local one's tracks in the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // Turning shuffle off only changes the mode and leaves the current order as it is.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = false;
                if (playlist != null) {
                    // When both fields point at one object, as after onServiceConnected adopts the
                    // service's playlist, that list was shuffled above. hasSameOrder then decides
                    // whether it is shuffled a second time.
                    alreadyShuffled = audioPlaylist.hasSameOrder(playlist);
                }
                if (!alreadyShuffled) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @SuppressWarnings("deprecation")
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only switches to the primary tint. The other
        // modes reset the drawable and use the secondary tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses getPreferences, the activity's own file, not the "com.quanevia.app.AudioActivity" file
     * behind getPrefs.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // Defaults to row 0. The position is applied to whatever adapter is installed at that
            // moment.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Remember the top completely visible item.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored alongside
                        // the row.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean value = true;
        // Before API 23 the app can always write settings. From API 23 on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                value = false;
            }
        }
        return value;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int position) {

        // Stored first, so that onActivityResult can resume the request after the settings screen
        // returns.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives both buttons this same listener, so the switch
                        // tells OK from cancel. Only OK opens the settings screen.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI limits the settings screen to this app's
                                // package.
                                intent.setData(Uri.parse("package:com.quanevia.app"));
                                startActivityForResult(intent, 50);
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
                });
    }

    private void setSoundAfterPermission(int requestCode, int position) {
        // Stored so that the rationale dialog and onRequestPermissionsResult can resume the
        // request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        boolean haveExternal = true;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            haveExternal = false;
        }
        if (!haveExternal) {
            // Shows an explanation first when the platform reports the storage permission was
            // refused before. The actual request uses pendingRequestCode, which still equals
            // requestCode unless the user cancels.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it again.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio601534.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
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
                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                // Request codes map to sound types: 1 to RingtoneManager.TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM. Other codes do nothing.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request is complete, so the pending state is cleared.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the position saved by setSoundAfterPermission, because the permission
                    // result does not carry it.
                    switch (requestCode) {
                        case 1:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;
                        case 2:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;
                        case 3:
                            setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed on to the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending, so onCreate can tell that one was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is up. Otherwise the key is not
        // written, and onCreate reads it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The spinner request, refresh flag and expandable flag are carried so that onCreate can
        // skip recomputing them.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which receives BUTTON_POSITIVE or BUTTON_NEGATIVE. Back
        // or an outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //--------------------------------------------------------------------------------------------------
    // CONTROL HANDLING
    //--------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            // Play hands the local playlist to the service, resets playlistIndex and starts the
            // play action at the playlist's current index, or 0 without a playlist. Without a
            // service the tap does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                } else {
                    return;
                }
                getEventAction();
                getActivityTitleForAnalytics();

            } else if (id == R.id.pause) {
                // Pause and stop are sent only through a connected service.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the rows are redrawn, and nothing
                // plays.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }


            } else if (id == R.id.next) {
                // Same split as prev: the service advances when it holds this playlist, otherwise
                // the local cursor moves with AdvanceReason.MANUAL.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }


            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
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
                    default:
                        break;
                }
            }

        }
    }

    /**
     * One Toast is reused and its text replaced, so quick taps update a single toast instead of
     * queuing several.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------
    // CALLBACKS FROM PLAYLIST VIEW
    //--------------------------------------------------------------------------------------------------

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int index) {
        // Moves the local cursor first. If the adapter has no item at that index the method
        // returns, but the cursor has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {

            // The service receives the local playlist and starts fresh at the given index, with
            // resume disabled.
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setResumePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next refresh load the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When not yet bound, binds with the play intent itself, and onServiceConnected
                // refreshes the UI. Otherwise the UI is refreshed now.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }

    }

    /**
     * Set from the "AutoPlayTrack" extra in onCreate; -1 means no track was asked for.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position. Groups:
        // 1 ringtone, 2 notification, 3 alarm, 4 share, 6 info, 11 download and play, 12 download,
        // 13 cancel download, 14 play, 15 play from cache, 16 pause, 17 stop, 18 reset position,
        // 19 delete from cache.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, as judged by hasPhoneService.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        // The cache and playback entries are offered where their handlers act on this row.
        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Without an item or a cache service, the empty CacheItem stands in for the lookup.
        CacheItem cacheItem = item != null && cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (cacheItem.cached) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_from_cache);
            menu.add(19, position, 0, R.string.audio_context_menu_delete_from_cache);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        // Pause and stop are offered only for the row the service is on within this playlist.
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current || (audioService != null && cacheService != null)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    //--------------------------------------------------------------------------------------------------
    // CALLBACK FROM CONTEXT (LONG-PRESS) MENU FOR PLAYLIST ITEM
    //--------------------------------------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The item id is the row position set in onCreateItemContextMenu. An id of -1 goes to the
        // base class.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound first needs the write-settings grant, then the storage
                        // permission in setSoundAfterPermission.
                        if (canWriteSettings()) {
                            setSoundAfterPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                case 4:
                {
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Reuses the now-playing format for the chosen row, with the
                                // app-name text as a fallback.
                                String trackTitle = getNowPlayingText(audioItem);
                                if (trackTitle.length() == 0) {
                                    String appName = AppUtils.getAppName(this, themeId);
                                    trackTitle = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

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

                }
                break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The pending item is stored before showDialog(3), whose
                            // onPrepareDialog starts the lookup for it.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.nextId. Equal intents with the same code would otherwise
                            // return the existing PendingIntent with its old extras when flags are
                            // 0.
                            int playRequestCode = IdGenerator.nextId();
                            String title = audioItem.title;
                            Intent playerIntent = new Intent("com.quanevia.app.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playerIntent.putExtra("com.quanevia.app.extra.TRACK_INDEX", index);
                            playerIntent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playerIntent.putExtra("com.quanevia.app.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            // The PLAY intent carries the playlist id, the manager's action
                            // prefix, the title when present, and a PendingIntent for the
                            // manager's load intent on "Audio601534_playlist.json".
                            playerIntent.putExtra("com.quanevia.app.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio601534_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playerIntent.putExtra("com.quanevia.app.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio601534_PlaylistManager.createLoadIntent(this,
                                    "Audio601534_playlist.json");
                            playerIntent.putExtra("com.quanevia.app.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(),
                                            loadIntent, 0));
                            PendingIntent playIntent = PendingIntent.getService(this, playRequestCode,
                                    playerIntent, 0);
                            if (playIntent != null) {
                                // The cache service fires playIntent after the download. When
                                // bound, it is called directly. Otherwise a DOWNLOAD intent with
                                // AUTOPLAY true carries the same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.quanevia.app.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.quanevia.app.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.quanevia.app.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            String itemUri = audioItem.uri;
                            // Without a bound cache service, the download goes through a
                            // started-service intent with AUTOPLAY false.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quanevia.app.extra.FROM_URI", itemUri);
                                intent.putExtra("com.quanevia.app.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(itemUri);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play options go through playTrack. Play from cache differs only in when the
                // menu offers it.
                case 14:
                case 15:
                    playTrack(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Acts only if the row is still the current item of the service's playlist, in
                    // case playback moved after the menu opened.
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean stateChanged = false;
                        boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // For the playing row, the service seeks to 0 and the cache's stored
                        // number for that URI is set to 0. For any other row only the stored
                        // number is reset. The rows are redrawn after either change.
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playlistIndex = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemNumber(playlist.getItemUri(index), 0);
                            }
                            stateChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setItemNumber(playlist.getItemUri(index), 0);
                            stateChanged = true;
                        }
                        if (stateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            // Deletion goes straight to the bound cache service, or otherwise
                            // through a DELETE intent carrying the URI.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.quanevia.app.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quanevia.app.extra.FROM_URI", itemUri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(itemUri);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service. Example: a device reporting
        // PHONE_TYPE_NONE returns false, so no ringtone entry is offered.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The playlist travels through setCurrentPlaylist. The intent carries only the action and the
     * file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quanevia.app.Audio601534.PlaylistManager.action.SAVE", null, this,
                Audio601534_PlaylistManager.class);
        // Only the file name is sent here. The manager reads the playlist itself from
        // setCurrentPlaylist.
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", "Audio601534_playlist.json");
        Audio601534_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long timeSpanMilliSecs) {
        Intent intent = new Intent("com.quanevia.app.Audio601534.PlaylistManager.action.LOAD", null, this,
                Audio601534_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", "Audio601534_playlist.json");
        // The manager receives the max age in milliseconds. onCreate passes one day, or 0 while
        // track info is involved.
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", timeSpanMilliSecs);
        startService(intent);
    }

    private void setAsSound(int position, int soundType) {
        // Checked in this order: external storage mounted, a playlist, a valid item, not a live
        // stream, then phone service for ringtones. Each failure shows its own toast.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed without telephony. Only the
                        // ringtone type needs it.
                        if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_ITEM", item);
                            // The playlist folder is sent so that the service can find asset
                            // tracks stored under that folder.
                            intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.quanevia.app.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String error = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int type) {
        int typeNameId = 0;
        // Callers pass only the three RingtoneManager types. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    private boolean cacheFileExists(String filePath) {
        // False when there is no cache service or the name is null or empty. Otherwise the cache
        // entry name is mapped to a path by getItemFilePath and the file is checked on disk.
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getItemFilePath(filePath)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service while keeping its place. When called from the
        // receivers, playlist already points at newPlaylist. If the service's list is neither
        // identical to it nor isSameAs it, the method returns early and the service keeps its own
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Locate the service's current track in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, and then replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playlistIndex = 0;
        }
    }

    //--------------------------------------------------------------------------------------------------
    // SHOWING PROGRESS
    //--------------------------------------------------------------------------------------------------

    private void expandPlaylist() {
        // Builds a playlist without tracks under the same name as in onCreate and passes it to the
        // playlist manager through setCurrentPlaylist. The track resource arrays for the expansion
        // travel in the intent, and the result arrives as PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.quanevia.app.Audio601534.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio601534_PlaylistManager.class);

        // Uses the same name, id and modes as the list built in onCreate, but without tracks. The
        // manager expands it from the resource arrays below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio601534/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist expandedPlaylist = builder.build();
        Audio601534_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expandIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio601534_track_files);
        expandIntent.putExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio601534_track_titles);
        expandIntent.putExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio601534_track_descriptions);
        expandIntent.putExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio601534_track_types);

        expandIntent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", "Audio601534_playlist.json");
        // Asks the manager to write the expanded list to the same file that loadPlaylist reads.
        expandIntent.putExtra("com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the spinner, or defers it until the menu exists. PLAYLIST_EXPANDED or
        // ERROR_EXPANDING hides it.
        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // Without a refresh item the request is only recorded, and onCreateOptionsMenu shows the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    //--------------------------------------------------------------------------------------------------
    // AUDIO SERVICE HANDLING
    //--------------------------------------------------------------------------------------------------

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            // If serviceReference.get() returns null, audioService stays null, and every caller
            // checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is drawn first, then the blink starts when the service is already paused on
            // this playlist.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets the local list. A service holding the same playlist lends
                // its object instead, so both sides share one Playlist and its current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay requests are served here when the service connects after the list was
                // built. Both flags are cleared so refreshList does not start a second track.
                // Autoplay leaves a service that is busy with this playlist alone.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (audioService.isStopped() || !isPlayingCurrentPlaylist()) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The icons are redrawn because the modes may now come from the adopted service
            // playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared, and audioService keeps its last reference. bindRequested
            // stays set until onStop.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Selects "audio_cache.dat" and merges "Audio601534_cache.dat", then starts
            // CacheSyncTask to reconcile the cache states with the current list. Each connection
            // replaces cacheTask.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio601534_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio601534.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    //--------------------------------------------------------------------------------------------------
    // DYNAMIC UI MANIPULATION
    //--------------------------------------------------------------------------------------------------

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current-time view between visible and invisible. stopBlinking
            // forces it back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends once the service is gone, the seek bar is gone, or playback is not
            // playing, because it reposts itself only in the last case.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 is passed to setProgress as is; the seek bar clamps it into
                // range, and the text shows "0:00".
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Reposts on the seek bar every 1000 ms while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The idle path covers a missing service and a service holding another playlist: disabled
        // bar, zero times, no_track title, no blinking, and redrawn rows.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // An unprepared service leaves the bar enabled at 0, with the times and title untouched.
        if (audioService.isPrepared()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            // Overwrites the title only when no view is cached, no status is stored, or the
            // placeholder shows. Nulling trackTitleView, as onStop and playTrack do, forces the
            // update.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            duration = audioService.getDuration();
            String timeText = "0:00";
            // A duration of -1 shows "0:00" as the total.
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            }
            setTotalTime(timeText);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            seekBar.setProgress(0);
        }

        // The listener is attached again on each refresh. Only user drags seek, and only while the
        // service holds this playlist; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {

                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }
        });

        // Pause shows only while playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when playing on this playlist, play
        // otherwise.
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    private void setTrackTitle(String trackName) {
        // statusText is stored even when no title view is found, so later placeholder checks still
        // see the latest text.
        statusText = trackName;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackName);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    //--------------------------------------------------------------------------------------------------
    // BROADCAST RECEIVERS
    //--------------------------------------------------------------------------------------------------

    // Receiver for cache service broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
   }

    // Listens for state changes from audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores every broadcast while no service is connected or the service holds another
            // playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.quanevia.app.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.quanevia.app.extra.STATE");
                intent.getIntExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing shows the new title and the pause button, and zeroes the
                        // progress before the track starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing redraws everything, which also restarts the one-second progress
                        // loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused shows play and starts the time blink.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped zeroes the bar and time. It blanks the title unless the no_track
                        // placeholder is showing.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so their playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.quanevia.app.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int timePos = intent.getIntExtra("com.quanevia.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timePos);
                    setCurrentTime(TimeFormatter.format(timePos));
                }

            } else if ("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.quanevia.app.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder. A stopped service with a real title showing
                // gets an empty title, which matches the Stopped branch.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);

            } else if ("com.quanevia.app.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.quanevia.app.broadcast.ERROR".equals(action)) {

                // Service errors are shown in the title line. A missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.quanevia.app.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
   }

    /**
     * Reconciles the cache states with the playlist off the main thread. The activity field must
     * be set before execute, as cacheConnection does. The result is a Boolean telling
     * onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio601534 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changedStatus = false;

            Playlist activityPlaylist = activity.playlist;
            if (activityPlaylist != null && activity.cacheService != null) {
                // These flags are read once per run, so a setting changed mid-run applies only to
                // the next run.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                // With a service, each cached entry is checked, queued downloads may start, stale
                // PLAYING and STREAMING states are stopped, and the current item's state is copied
                // from the service.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item stands in, so no row
                    // is treated as current.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemNumber;
                    int itemCount = activity.playlist.size();
                    for (itemNumber = 0; itemNumber < itemCount && !isCancelled(); ++itemNumber) {
                        AudioItem item = activity.playlist.getItem(itemNumber);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                // A cached entry loses its flag when caching is off or its file is
                                // gone. A DOWNLOADED entry gains the flag when both hold, and
                                // otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCached && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changedStatus = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changedStatus = true;
                                }

                                // The state is read before the updates above, so a QUEUED entry is
                                // still downloaded when autoCache is on.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changedStatus = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service
                            // even when it has no cache entry yet. A stopped service leaves it
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changedStatus = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changedStatus = true;
                                }
                            }
                        }
                    }

                } else {

                    // Without a service, only the cached-flag and DOWNLOADED reconciliation runs.
                    int itemNumber;
                    int itemCount = activity.playlist.size();
                    for (itemNumber = 0; itemNumber < itemCount && !isCancelled(); ++itemNumber) {
                        AudioItem item = activity.playlist.getItem(itemNumber);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.cacheService.isItemPresent(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.cached) {
                                    if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                        // Entries that are already consistent are skipped, so they
                                        // do not count as a change.
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedStatus = true;
                            }
                        }
                    }
                }

            }

            // Stops early once cancelled, and reports whether any entry was changed.
            return changedStatus;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean statusChanged = (Boolean) result;
            // Redraws only when not cancelled, something changed and the list still exists.
            if (!isCancelled() && statusChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quanevia.app.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quanevia.app.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Evaluated before playlist is replaced: the service counts as current when it has
                // no list or its list matches the old local one.
                boolean isCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio601534_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list is adopted and given the saved modes, the service is synced,
                    // and the rows and icons are redrawn.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through a SAVE request.
                    savePlaylist();

                    // A service that was on the old list, or had none, receives the new object,
                    // even when syncServicePlaylist returned early.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    // The playback controls are redrawn against the new list, and the blink starts
                    // when the service is paused on it.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is expanded from the resources instead.
                expandPlaylist();

            } else if ("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like PLAYLIST_LOADED but without a save, since the expand request asked
                // the manager to save. The spinner is hidden even when no playlist came back.
                boolean isCurrent = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio601534_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                hideRefreshSpinner();

            } else if ("com.quanevia.app.Audio601534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.quanevia.app.Audio601534.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner. Other error statuses leave the screen
                // unchanged.
                String status = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status text that is not a
                    // PlaylistStatus name.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(status);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            // Nothing to do
                            break;
                    }
                }

            }
        }
    }

}
