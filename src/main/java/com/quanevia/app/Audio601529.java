/*
 * An activity that lists a fixed set of audio tracks in a RecyclerView and drives playback through
 * a bound AudioService, with play, pause, previous, next, seek, shuffle and repeat controls. The
 * playlist is built straight from string-array resources, or, when those tracks are expandable, it
 * is loaded, expanded and saved by the playlist manager service, which replies through local
 * broadcasts to PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three local receivers, and onStop saves, cancels the cache sync, unbinds and unregisters them,
 * so most UI paths must cope with a null audioService. Shuffle and repeat modes are kept in shared
 * preferences and copied into both the activity's and the service's Playlist. A per-row context
 * menu leads to track info dialogs, sharing, cache downloads and setting a track as ringtone,
 * notification or alarm sound, the last gated by write-settings and storage permissions.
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
 * The activity is its own click listener, row click listener and context-menu creator, so
 * refreshList passes this object for all three roles when it builds the PlaylistAdapter.
 */
public class Audio601529
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Keys in this activity's private preferences that saveListPosition writes;
     * restoreListPosition reads back the list scroll index.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys in the named preference file from getAudioPrefs, holding enum names of the shuffle and
     * repeat modes; the getSaved methods parse them with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads, so the track info dialog,
     * the refresh spinner request and the status text survive recreation.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Launch intent extra holding a track index to play as soon as the service and playlist are
     * both ready; the default of -1 means none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Context menu group ids. onCreateItemContextMenu puts the row position in each item's id and
     * onContextItemSelected dispatches on the group, so every group needs its own value.
     */
    private static final int ITEM_MENU_RINGTONE_GROUP = 1;
    private static final int ITEM_MENU_NOTIFICATION_GROUP = 2;
    private static final int ITEM_MENU_ALARM_GROUP = 3;
    private static final int ITEM_MENU_SHARE_GROUP = 4;
    private static final int ITEM_MENU_TRACK_INFO_GROUP = 6;
    private static final int ITEM_MENU_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int ITEM_MENU_DOWNLOAD_GROUP = 12;
    private static final int ITEM_MENU_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int ITEM_MENU_PLAY_GROUP = 14;
    private static final int ITEM_MENU_PLAY_FROM_CACHE_GROUP = 15;
    private static final int ITEM_MENU_PAUSE_GROUP = 16;
    private static final int ITEM_MENU_STOP_GROUP = 17;
    private static final int ITEM_MENU_RESTART_GROUP = 18;
    private static final int ITEM_MENU_DELETE_GROUP = 19;

    /**
     * Marks pendingRequestCode and pendingTrackIndex as empty, meaning no ringtone, notification
     * or alarm request is waiting for a permission answer.
     */
    private static final int NO_PENDING_REQUEST = -1;

    /**
     * The cache file name is merged into the shared cache and then deleted when the cache service
     * connects. The playlist file name is passed to the playlist manager for each load, expand and
     * save.
     */
    private static final String CACHE_FILENAME = "Audio601529_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio601529_playlist.json";

    /**
     * Ids for the managed dialogs that onCreateDialog builds and onPrepareDialog fills each time
     * they are shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The first code comes back in onActivityResult from the system write-settings screen. The
     * other three serve both as permission request codes and as the pending request kind that
     * setSoundWithPermission switches on.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    private static final int RINGTONE_CONTEXT_MENU_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_CONTEXT_MENU_PERMISSION_REQUEST_CODE = 3;

    private static boolean initialized = true;
    /**
     * Static and shared by all instances; only isParentReachable uses it.
     */
    private static AndromoActivity.AppChecker parentChecker = new AndromoActivity.AppChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether to take the title from
     * the service again.
     */
    private String statusText;
    /**
     * Taken from the binder on connect and cleared only in onDestroy, so it can stay set after a
     * disconnect. Every path that uses it checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cache service connect until unbind or disconnect; onStart checks it so it does not
     * bind twice.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created on every cache service connect and cancelled in onStop; its background pass reads
     * fields of this activity through its owner.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by setTrackInfo or restored from the bundle, so
     * onPrepareDialog can rebuild the dialog after recreation without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * infoItem is the row whose details are being fetched. It is set before the progress dialog
     * shows, read by onPrepareDialog to start the fetch, and saved as a parcelable so a fetch
     * restarts after recreation. infoTask is the running fetch, cancelled with the progress dialog
     * or in onDestroy.
     */
    AudioItem infoItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no metadata. A stream with that URI skips
     * the lookup and shows empty metadata. It is written from a runnable posted to the handler.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources contain expandable entries. In that case the playlist goes
     * through the manager service, is saved in onStop and is reloaded or expanded again in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that did not come from a notification. It is used up once, by
     * the service connection or by refreshList, whichever gets both a playlist and a service
     * first.
     */
    private boolean autoPlayOnStart;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item is null until the options menu is built, or when refresh is removed.
     * startProgressWhenReady records a spinner request made before the item existed, so the
     * spinner starts once it does.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheApi cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appThemeId = -1;
    /**
     * The request kind and row position of a sound setting, held across the write-settings screen
     * or the permission dialog so the answer knows which track and which sound type to set.
     */
    private int pendingRequestCode = NO_PENDING_REQUEST;
    private int pendingTrackIndex = NO_PENDING_REQUEST;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick repeated messages replace each other instead of queueing.
     */
    private Toast toast = null;
    /**
     * ARGB defaults with alpha 0xDF (223 of 255) over white, used until applyColors derives colors
     * from the toolbar theme or swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * bindRequested is set when bindService is called and serviceBound when it connects. onStop
     * unbinds on bindRequested, so a bind that never connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * rotation is read from the display in onCreate. autoPlayTrack is read from the launch intent
     * and reset to -1 once used.
     */
    private int rotation = -1;
    private int autoPlayTrack = -1;

    /**
     * On connect it refreshes the UI, reconciles the activity's playlist with whatever the service
     * holds, and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference to the service. get() can give null, which the checks
            // below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so isCurrentPlaylist only holds here if
            // the service already had this list, for example from an earlier visit.
            updatePlaybackUi();

            if(audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Blink the time while paused
                startTimeBlink();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Example: the user comes back while the service still plays this list. Adopting
                // the service's instance makes the activity and service share one current index
                // and shuffle order. If the service holds a different list, neither side is
                // changed.
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Service already has a list; adopt it if it is ours
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Every hand-over or adoption in this class resets playlistIndex to 0 and
                        // turns resume playback off before any play request.
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Hand our list to the service
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                }

                // An explicit track from the launch intent wins over auto-play from the start of
                // the list. Both are cleared so refreshList cannot fire them again. Auto-play
                // leaves a service that is busy with this playlist alone.
                if(autoPlayTrack >= 0)
                {
                    // Playing an explicit track also clears autoPlayOnStart, so refreshList cannot
                    // later start track 0 on top of it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if(autoPlayOnStart)
                {
                    // Auto-play only starts track 0 when the service is stopped or busy with
                    // another list. A service playing or paused on this list is left as it is.
                    if(audioService.isStopped() || !isCurrentPlaylist())
                    {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The icons read the saved preference first, so they show the stored modes even before
            // any playlist has loaded.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Selects the shared cache file, then merges this activity's own cache file into it
            // and deletes that file. After that it reconciles cache entries with the playlist in
            // the background.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            // owner must be set before execute, because doInBackground reads the playlist and both
            // services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio601529.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The cache service reference itself stays set; code that reaches it after a
            // disconnect still uses the old object.
            cacheHandle = null;
        }
    };

    /**
     * startTimeBlink and resetTimeBlink call start and stop on this timer, and each run of the
     * runnable toggles the current time view, making the time blink while paused.
     */
    private Blinker blinkTimer = new Blinker
        (
            new Runnable()
            {
                @Override
                public final void run()
                {
                    if(currentTimeView != null)
                    {
                        // blinkVisible holds the state to apply now and is flipped afterwards, so
                        // successive runs alternate VISIBLE, INVISIBLE, VISIBLE.
                        if (blinkVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
        );

    /**
     * Polls the service position once a second while playback runs. Each run posts the next one
     * only while isPlaying is true, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // After onStop sets seekBar to null, or before the service connects, a queued run
            // exits here and does not repost.
            if(audioService == null)
            {
                return;
            }

            if(seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();
            // The service reports -1 when the position is unknown. The seek bar then gets -1,
            // which SeekBar clamps to zero, and the label shows 0:00.
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                // Posted on the seek bar's handler, so the loop only continues while the view
                // exists and playback goes on.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item. Example: title "Song", artist "A", album "B" and no year
     * gives "Song (A, B)"; a remote item then gets " " plus its URI added. An empty title falls
     * back to the URI alone. The body is wrapped in the listening_to string, and an empty body
     * returns "".
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String body = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; the parts are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    } else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        text += year;
                    }
                    title = text + ")";
                }
                // A remote item carries its URI in the share text, so the receiver can open the
                // stream or file.
                if (audioItem.isRemote())
                {
                    body = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else
                {
                    body = title;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                body = audioItem.uri;
            }
        }
        // An empty result lets callers fall back to sharing the app name.
        return body.length() > 0 ? getString(R.string.listening_to, body) : "";
    }

    /**
     * Stores the request first, because the permission answer arrives later in
     * onRequestPermissionsResult or the dialog callbacks and needs the track index. With storage
     * write already granted, the sound is applied right away and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user sees a confirm dialog
            // before the system prompt; otherwise the prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, because the click
                                // comes after this method has returned; the two match unless
                                // another request replaced the field in between.
                                ActivityCompat.requestPermissions(Audio601529.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel or any other button forgets the request, so a later
                            // permission answer cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = NO_PENDING_REQUEST;
                                pendingTrackIndex = NO_PENDING_REQUEST;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog by back or an outside touch also forgets the
                        // request.
                        pendingRequestCode = NO_PENDING_REQUEST;
                        pendingTrackIndex = NO_PENDING_REQUEST;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The request code chooses the RingtoneManager sound type; an unknown code applies
            // nothing but still clears the pending fields below.
            switch(requestCode)
            {
                case RINGTONE_CONTEXT_MENU_PERMISSION_REQUEST_CODE:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CONTEXT_MENU_PERMISSION_REQUEST_CODE:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CONTEXT_MENU_PERMISSION_REQUEST_CODE:
                    applySoundSetting(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = NO_PENDING_REQUEST;
            pendingTrackIndex = NO_PENDING_REQUEST;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, ignoring a file older
     * than the given age. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSeconds)
    {
        Intent intent = new Intent("com.quanevia.app.Audio601529.PlaylistManager.action.LOAD", null, this, Audio601529_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
        startService(intent);
    }

    /**
     * Fills the track info fields for onPrepareDialog. With metadata, the title gets two line
     * separators plus the stream title, and the stats text lists online state, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * cleared, which hides those dialog rows.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata stats)
    {
        String msg;
        // A reference comparison with the object from StreamMetadata.empty(), so only null or that
        // object counts as no metadata.
        if(stats != null && stats != StreamMetadata.empty())
        {
            String cr = System.getProperty("line.separator");
            if(stats.getStreamTitle().length() > 0)
            {
                // Example with a "\n" separator: item title "Radio" and stream title "Tune" give
                // "Radio\n\nTune".
                trackInfoTitle = item.title + cr + cr + stats.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }
            msg = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + cr
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + cr
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + cr
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            msg = "";
        }
        trackInfoShoutcast = msg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks. The task fields are cleared at once and the dialog work is
     * posted to the handler, which was created with the activity and so runs on its thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata stats)
    {
        infoTask = null;
        infoItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Order matters: the progress dialog is removed, the fields are
                            // filled, and then showDialog runs onPrepareDialog, which reads those
                            // fields. Resetting the scroll makes a new dialog open at the top.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            setTrackInfo(item, stats);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                            // A live stream without metadata is remembered, so it is not
                            // looked up again.
                            if(isNewBadHtml(item.uri) && item.type.isLiveStream() && (stats == null || stats == StreamMetadata.empty()))
                            {
                                lastBadHtml = item.uri;
                            }
                        }
                    }
            );
        }
    }

    /**
     * SEQUENTIAL sets the plain icon in the secondary color and SHUFFLE keeps the drawable but
     * tints it with the primary color. Any other value resets to the plain secondary icon and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            int color;
            switch(mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
     * stores the mode name, and shows the message when one is given. The menu paths pass null, so
     * they give no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedbackMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // If the service list already has the same order as the newly shuffled activity
                // list, for example because both are one object, it is not shuffled again, so the
                // two lists keep one order.
                boolean same = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if(!same)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences settings = getAudioPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                // commit writes synchronously. getShuffleMode reads this value before looking at
                // any playlist, so the stored mode wins on later loads.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showMessage(feedbackMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon
     * in the primary color, and ALL_TRACKS shows the plain icon in the primary color. Unknown
     * values fall back to the plain secondary icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            int color;
            switch(mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, then the icon, the
     * stored preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences settings = getAudioPrefs();
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(feedbackMessage != null && feedbackMessage.length() > 0)
        {
            showMessage(feedbackMessage);
        }
    }

    /**
     * Both buttons share one listener that switches on the button; back or an outside touch goes
     * to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause are shown one at a time. A playing state only counts when the service plays
     * this activity's list, so playback of another list still shows the play button. Both buttons
     * are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing &= isCurrentPlaylist();
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            } else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * path the cache service gives for the name exists on disk.
     */
    private boolean isCachedFileFound(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemFilePath(filename)).exists();
    }

    /**
     * True for any non-null URI other than the last stream that had no metadata, so a null URI
     * never triggers a lookup.
     */
    private boolean isNewBadHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. onActivityResult picks up from there with REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void promptWriteSettings(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch(which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.quanevia.app"));
                            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestCode = NO_PENDING_REQUEST;
                            pendingTrackIndex = NO_PENDING_REQUEST;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = NO_PENDING_REQUEST;
                    pendingTrackIndex = NO_PENDING_REQUEST;
                }
            }
        );
    }

    // Moves the service's current track over to a freshly loaded copy of the playlist and hands it to the service.
    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        // With no service or no new list there is nothing to merge or hand over.
        if(audioService == null || newPlaylist == null)
        {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            Playlist.prepare();
            // When the service holds exactly the activity's current playlist object, it is simply
            // replaced below. Otherwise only a service list that isSameAs the new one gets its
            // current track carried across; a service playing some other list is left untouched.
            if(!servicePlaylist.isIdenticalTo(playlist))
            {
                if(!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }
                // The service's current item is looked up in the new list by item and then by URI.
                // Example: the service is on index 3 playing track X, and the new list has X at
                // index 5, so the new list's current index becomes 5. When nothing matches, -1
                // fails isValidIndex and the index stays as loaded.
                int index = servicePlaylist.getCurrentIndex();
                if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null)
                    {
                        index = newPlaylist.indexOf(current);
                        if(index == -1)
                        {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }
                if(newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // Copies the service's playback state so the rows of the new list show playing or
            // paused correctly.
            newPlaylist.playerState = audioService.getState();
        }
        // The service always gets the new list here unless the early returns above fired;
        // playlistIndex is reset as in the other hand-overs.
        audioService.setPlaylist(newPlaylist);
        audioService.playlistIndex = 0;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showMessage(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive one: the contrast color of the toolbar theme's base color becomes
     * primary. If there is no toolbar theme, primary keeps its previous value. Secondary is a
     * blend of the theme base with primary, or equals primary without a theme. Primary tints the
     * transport controls and times; secondary tints the shuffle and repeat indicators.
     */
    private void applyColors(int color)
    {
        if(color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0)
            {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeBaseColor(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0)
        {
            secondaryColor = ThemeUtils.blendColor(ThemeUtils.getThemeBaseColor(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if(play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if(pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if(timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if(prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if(next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeat != null)
        {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live item and,
     * for ringtones only, telephony. It then hands the item, the playlist folder and the sound
     * type to SetRingtoneService, which reports through SetRingtoneReceiver. Each failed check
     * shows a long toast and does nothing else.
     */
    private void applySoundSetting(int position, int type)
    {
        if(isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    if(audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.quanevia.app.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.quanevia.app.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and kept; onStop does not clear this one, unlike the title view
     * and seek bar.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current index moves even when the service is not bound yet. The item comes from the
     * adapter, so an out-of-range position or a missing adapter returns before any play request.
     * With a service, the list is handed over and a play intent with the index is sent. A bind
     * that is still missing is requested with the same intent, otherwise the UI is refreshed.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selectedItem == null)
        {
            return;
        }
        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playlistIndex = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", position);
            startService(intent);
            // Clear the cached title view so the next update looks it up again
            trackTitleView = null;
            // Marks the bind as requested so onStart does not bind again and onStop releases it.
            if(!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventKey()
    {
        return "audio_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other type throws
     * IllegalArgumentException. The callers in this class pass only the three types.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;

        switch(type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved in the
     * bundle and restored.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if(trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers a new playlist with the manager as its current one, carrying the stored modes and
     * this class name as id, then asks the manager to expand the four track resource arrays and
     * save the result. The answer is PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING;
     * both stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.quanevia.app.Audio601529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio601529_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio601529/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio601529_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601529_track_files);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601529_track_titles);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601529_track_descriptions);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601529_track_types);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Builds the adapter on the first call and otherwise swaps in the current playlist, then
     * restores the saved scroll position. Once both the playlist and the service exist, it uses up
     * any pending auto-play.
     */
    private void refreshList()
    {
        if(recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio601529
                            )
                    );
        }
        else
        {
            PlaylistAdapter adapter;
            if((adapter = (PlaylistAdapter) recyclerView.getAdapter()) != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if(playlist != null && audioService != null)
        {
            // Unlike the service connection, an explicit track here only plays when the service is
            // stopped, or paused on another list. Example: the service is paused on this list and
            // autoPlayTrack is 2, so nothing starts and the request is dropped.
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if(!autoPlayOnStart)
                {
                    // With nothing pending, it returns before the reset, since there is nothing to
                    // clear.
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preference file rather than getPreferences, so the stored modes do not depend on
     * this activity's class name.
     */
    private SharedPreferences getAudioPrefs()
    {
        return this.getSharedPreferences("com.quanevia.app.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Because getSavedRepeatMode falls back to OFF when nothing is stored, it returns null only
     * when getSharedPreferences returns null; only then are the playlist and the service
     * consulted.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode;

        if((mode = getSavedRepeatMode()) == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode;

        if((mode = getSavedShuffleMode()) == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getAudioPrefs();
        if(settings != null)
        {
            // valueOf throws IllegalArgumentException for a stored name the enum does not declare.
            result = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getAudioPrefs();
        if(settings != null)
        {
            // Defaults to SEQUENTIAL when nothing is stored, so a first run starts in order.
            result = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Reads from the activity's private preferences, not the named file; with nothing stored,
     * index 0 scrolls to the top.
     */
    private void restoreListPosition()
    {
        int value;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null)
        {
            value = settings.getInt(LIST_INDEX, 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(value);
            }
        }
    }

    /**
     * Stores the first fully visible row. NO_POSITION, for example with an empty list or no row
     * fully visible, is stored as 0. The player state and current index are stored too when a
     * playlist exists. Nothing is written before the layout manager exists.
     */
    private void saveListPosition()
    {
        int index;

        if(layoutManager != null)
        {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null)
                    {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar when onStop has cleared it, so the reset still reaches the view.
     */
    private void clearSeekAndTime()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The test used across the class for "the service is working on this activity's list"; false
     * when either side is missing.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 no special grant is needed to write system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh action with the progress layout. Before the menu exists, the request is
     * only recorded, and onCreateOptionsMenu starts the spinner when it builds the menu.
     */
    private void startRefreshSpinner()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the recorded request too, so a menu built later does not start a stale spinner.
     */
    private void stopRefreshSpinner()
    {
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call, since onStop clears it. When the service is not on
     * this list, every control is reset to idle and rows are redrawn. When prepared, the bar's max
     * becomes the track duration, times and title come from the service, and polling starts if
     * playing. The listener is installed on each call.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService == null || !isCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when nothing is shown yet or the screen
                // shows no_track, so a title set by a broadcast is not overwritten.
                if(trackTitleView == null || statusText == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                else if(statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                // A duration of -1 means unknown and is shown as 0:00.
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                {
                    // Only touches by the user seek; setProgress calls made in code report
                    // fromTouch false. When the service is on another list, only the label follows
                    // the thumb.
                    if(fromTouch && audioService != null)
                    {
                        if (isCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });
            // Reached only when the service is on this list, so this reflects the service's real
            // playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the activity's playlist as the manager's current list before the save request,
     * since the manager saves that list to the file named in the intent.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.quanevia.app.Audio601529.PlaylistManager.action.SAVE", null, this, Audio601529_PlaylistManager.class);
        intent.putExtra("com.quanevia.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio601529_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both read the stored modes first, so the icons match the preferences rather than a
     * just-loaded playlist.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Stops blinking and leaves the time visible; it does nothing if the time view has not been
     * looked up yet.
     */
    private void resetTimeBlink()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // RecyclerView reports NO_POSITION as -1 for a row that is gone, so negative positions are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Items are added in a fixed order based on flags and state. Example: a cached, non-live row
     * that the service is playing from this list, on a phone with every flag on, gets track info,
     * ringtone, notification, alarm, share, download and play, download, play from cache, delete,
     * play, pause, stop and restart.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if(playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(ITEM_MENU_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony, matching the check applySoundSetting repeats before
        // it sets a ringtone.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(ITEM_MENU_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(ITEM_MENU_NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(ITEM_MENU_ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(ITEM_MENU_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
        }
        // The cache and playback entries are offered where their handlers act on this row.
        if (item != null && item.isCacheable() && !item.type.isLiveStream())
        {
            menu.add(ITEM_MENU_DOWNLOAD_AND_PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(ITEM_MENU_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        // Without an item or a bound cache service, CacheItem.empty() is checked instead, so the
        // cancel, play-from-cache and delete entries depend on its state.
        CacheItem cacheItem = item != null && audioCacheService != null ? audioCacheService.getItem(item.uri) : CacheItem.empty();
        if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
        {
            menu.add(ITEM_MENU_CANCEL_DOWNLOAD_GROUP, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        if (cacheItem.cached)
        {
            menu.add(ITEM_MENU_PLAY_FROM_CACHE_GROUP, position, Menu.NONE, R.string.audio_context_menu_play_from_cache);
            menu.add(ITEM_MENU_DELETE_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        }
        menu.add(ITEM_MENU_PLAY_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
        // Pause and stop are offered only for the row that is current in the list the service is
        // playing.
        boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (current)
        {
            menu.add(ITEM_MENU_PAUSE_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(ITEM_MENU_STOP_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Restart is offered for the current row, or for any row when both services are bound,
        // since then its stored position can be reset in the cache.
        if (current || (audioService != null && audioCacheService != null))
        {
            menu.add(ITEM_MENU_RESTART_GROUP, position, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio601529_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with a fixed key.
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: when the grant is now in place and a request is
        // pending, the flow goes on to the storage permission step; otherwise the request is
        // dropped. super always gets the result.
        if(requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != NO_PENDING_REQUEST && pendingTrackIndex != NO_PENDING_REQUEST)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = NO_PENDING_REQUEST;
                pendingTrackIndex = NO_PENDING_REQUEST;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on the view id. Pause and stop go to the service whatever list it plays,
        // while previous and next only reach the service when it plays this list.
        if(v == null)
        {
            return;
        }
        int id = v.getId();
        if(id == R.id.play)
        {
            // Hands this list to the service and plays its current index, or 0 without a list.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playlistIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quanevia.app.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev)
        {
            // When the service plays another list, previous only moves this list's selection and
            // redraws the rows, with no playback.
            if(isCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                // Not playing this list: only move the selection
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if(playlist != null)
            {
                // Not playing this list: only move the selection
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Toggles: SEQUENTIAL turns shuffle on, and any other mode turns it off.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch(repeat)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu. An id of -1 belongs to
        // other menus and goes to super.
        int position = item.getItemId();
        if(position == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Every case except the default ends by returning true, even when its checks stopped it
        // from doing anything.
        switch (item.getGroupId())
        {
            // Only stores the item and shows the progress dialog; onPrepareDialog then starts the
            // matching fetch.
            case ITEM_MENU_TRACK_INFO_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        infoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The ringtone, notification and alarm cases share a flow: write-settings grant first,
            // possibly through the system screen, then storage permission, then applySoundSetting.
            case ITEM_MENU_RINGTONE_GROUP:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(RINGTONE_CONTEXT_MENU_PERMISSION_REQUEST_CODE, position);
                    }
                    else
                    {
                        promptWriteSettings(RINGTONE_CONTEXT_MENU_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case ITEM_MENU_NOTIFICATION_GROUP:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(NOTIFICATION_CONTEXT_MENU_PERMISSION_REQUEST_CODE, position);
                    }
                    else
                    {
                        promptWriteSettings(NOTIFICATION_CONTEXT_MENU_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case ITEM_MENU_ALARM_GROUP:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(ALARM_CONTEXT_MENU_PERMISSION_REQUEST_CODE, position);
                    }
                    else
                    {
                        promptWriteSettings(ALARM_CONTEXT_MENU_PERMISSION_REQUEST_CODE, position);
                    }
                }
                break;
            case ITEM_MENU_SHARE_GROUP:
                if (shareEnabled)
                {
                    // Shares the row's text through the system chooser flow, falling back to the
                    // app name when the row yields no text.
                    Intent i = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null)
                        {
                            String body = buildNowPlayingText(audioItem);
                            if (body.length() == 0)
                            {
                                body = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, body);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;
            // Queues a download and gives the cache service a PendingIntent that starts playback
            // of this row once it finishes. The intent carries the row index, playlist id, manager
            // prefix, title and a pending load intent for the playlist file. Separate request
            // codes from IdGenerator keep the two PendingIntents distinct, since PendingIntent
            // matching ignores extras.
            case ITEM_MENU_DOWNLOAD_AND_PLAY_GROUP:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.nextId();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.quanevia.app.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.quanevia.app.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                        if(playlist != null)
                        {
                            playIntent.putExtra("com.quanevia.app.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.quanevia.app.extra.PLAYLIST_MANAGER_PREFIX", Audio601529_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.quanevia.app.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio601529_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra(
                                "com.quanevia.app.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        IdGenerator.nextId(),
                                        playlistLoadIntent,
                                        0
                                )
                        );
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent that starts the cache service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else
                            {
                                Intent i = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.quanevia.app.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.quanevia.app.extra.AUTOPLAY", true);
                                i.putExtra("com.quanevia.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(i);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without autoplay, either directly or through a started DOWNLOAD intent as
            // above.
            case ITEM_MENU_DOWNLOAD_GROUP:
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService == null)
                        {
                            Intent i = new Intent("com.quanevia.app.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.quanevia.app.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.quanevia.app.extra.AUTOPLAY", false);
                            startService(i);
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; without it nothing happens.
            case ITEM_MENU_CANCEL_DOWNLOAD_GROUP:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups take the same path, playTrack with this row.
            case ITEM_MENU_PLAY_GROUP:
            case ITEM_MENU_PLAY_FROM_CACHE_GROUP:
                playTrack(position);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            case ITEM_MENU_PAUSE_GROUP:
                // The row state is checked again, because playback may have moved on since the
                // menu opened; a mismatch does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case ITEM_MENU_STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playlistIndex = 0;
                    audioService.setResumePlayback(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // The current row is sought to 0 in the service, and its stored position in the cache
            // is reset. Any other row only has its cache position reset, which needs the cache
            // service. Rows are redrawn when something changed.
            case ITEM_MENU_RESTART_GROUP:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playlistIndex = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemNumber(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemNumber(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the row's file from the cache, through the bound service or a DELETE intent.
            case ITEM_MENU_DELETE_GROUP:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if(audioCacheService == null)
                        {
                            Intent i = new Intent("com.quanevia.app.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.quanevia.app.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        }
                        else
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order: inflate the control bar, wire the buttons, set up the list, restore the bundle,
        // read the launch intent, decide auto-play, then get a playlist. The playlist comes from
        // the manager if the tracks are expandable, or from resources at once otherwise.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio601529_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if(vs != null)
        {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout instead of taking one
            // from the stub.
            vs.setInflatedId(View.NO_ID);
            if(vs.inflate() == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton;
        if ((prevButton = (ImageButton) findViewById(R.id.prev)) != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton;
        if ((nextButton = (ImageButton) findViewById(R.id.next)) != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;
        if((shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle)) != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;
        if((repeatButton = (ImageButton) findViewById(R.id.indicator_repeat)) != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not resize the list view
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appThemeId == -1)
        {
            appThemeId = AppUtils.getThemeId(this);
        }

        boolean trackInfoPending;

        if(savedInstanceState != null)
        {
            // A saved infoItem means a fetch was running, so the dialog is treated as pending and
            // the playlist age limit below changes.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            infoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if(infoItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: after rotation the bundle exists and auto-play stays off; a launch marked
        // fromNotification also skips it, while a plain launch turns it on.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is already loading, for example after recreation during a load, this
        // waits for its broadcast instead of starting another load.
        if(!Audio601529_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio601529_track_types, R.array.Audio601529_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // Reload a saved playlist only if it is less than a day old
                long maxPlaylistAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // Non-expandable tracks are built at once from the four parallel resource arrays,
                // using the stored modes and this class name as the playlist id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio601529/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio601529_track_files,
                        R.array.Audio601529_track_titles,
                        R.array.Audio601529_track_descriptions,
                        R.array.Audio601529_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // Only a fresh start recomputes the expandable flag; after recreation the bundle value
            // stands. A running expansion shows the spinner again.
            if(savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio601529_track_types, R.array.Audio601529_track_files);
            }
            if(Audio601529_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            // Stores the display rotation at creation.
            rotation = display.getRotation();
        }
        // Derives colors from the toolbar theme for now; onToolbarSwatchReady applies them again
        // with the swatch's text color.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                // Cancelling before the fetch starts, or after it has finished,
                                // leaves infoTask null, so nothing is removed here.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    infoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share always sits on the toolbar with an icon; otherwise it is removed
        // from the menu.
        if(shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable lists; a spinner requested before the menu existed
        // starts now.
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops any running fetch so its callback does not post a dialog for a destroyed activity,
        // then drops the service reference.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Intent intent;

        // Any case that leaves handled false falls through to super at the end.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the expansion replaces the list, so refreshList
                // can restore it.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String body = "";
                // When the service is prepared its now-playing text is used, unless it is
                // no_track. Example: text "Song" with a remote item gives the listening_to text
                // for "Song", then a space and the URI. Otherwise the playlist's current item is
                // used, and as a last resort the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String audioServiceTitle = audioService.getNowPlayingText();
                    if (audioServiceTitle != null && audioServiceTitle.length() > 0 && !audioServiceTitle.equals(getString(R.string.no_track)))
                    {
                        body = getString(R.string.listening_to, audioServiceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (body.length() > 0)
                        {
                            body += " ";
                        }
                        body += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    body = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (body.length() == 0)
                {
                    body = getString(R.string.listening_to, AppUtils.getAppName(this, appThemeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        // Saves the scroll position on every pause, so a later refreshList or restart comes back
        // to the same row.
        super.onPause();
        saveListPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance, which runs only
        // during a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                // Each optional section, artist, album, year, stream stats and description, shows
                // its heading, divider and text only when the text is non-empty. After
                // setTrackInfo the artist, album and year are empty, so those rows are hidden.
                if(showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;
                    if((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null)
                    {
                        // An empty title shows the track_has_no_title string instead.
                        if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            textView.setText(trackInfoTitle);
                        }
                        else
                        {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description fields
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, once the description
                            // has its height; it uses the offset restored from the bundle or the 0
                            // set by showTrackInfo.
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if(sv != null)
                            {
                                sv.post
                                    (
                                        new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                sv.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                    );
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch that fits the item. A live stream uses StreamInfoTask, unless its
            // URL equals lastBadHtml, in which case the dialog shows with empty metadata. An asset
            // is read through an AssetFileDescriptor. Anything else uses MetadataTask with the
            // URL. Every path ends in showTrackInfo or in removing this dialog.
            case DIALOG_GETTING_TRACK_INFO:
                // Copied to a final local so the callbacks keep the item even if the field changes
                // later.
                final AudioItem item = infoItem;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        if(isNewBadHtml(item.uri))
                        {
                            infoItem = item;
                            MetadataTaskCallback callback = new MetadataTaskCallback()
                            {
                                @Override
                                public void onMetadata(StreamMetadata metadata)
                                {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            // The stream URI is passed to the task, and its result reaches
                            // showTrackInfo through the callback.
                            streamTask.execute(item.uri);
                        }
                        else
                        {
                            // A stream already known to have no metadata opens the dialog at once
                            // with empty stats.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        infoItem = item;
                        MetadataTaskCallback callback = new MetadataTaskCallback()
                        {
                            @Override
                            public void onMetadata(StreamMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if(item.isAsset())
                        {
                            AssetInfoTask assetTask;
                            infoTask = assetTask = new AssetInfoTask(callback);
                            try
                            {
                                String file = item.uri;
                                // Builds the asset path: folder "F" and file "a.mp3" give
                                // "F/a.mp3", and a null or empty folder leaves the file name
                                // alone. Without a playlist, the fixed folder name is used.
                                String folder = playlist != null ? playlist.folder : "Audio601529/playlist_2";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the task is dropped and the
                                // removal is posted, so it runs after the dialog that is being
                                // prepared has been shown.
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if(handler != null)
                                {
                                    handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                }
                                            }
                                            );
                                }
                            }
                        }
                        else
                        {
                            MetadataTask metadataTask;
                            infoTask = metadataTask = new MetadataTask(callback);
                            metadataTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // Without an item, as after a recreation that restored none, the progress
                    // dialog is removed once it has been shown.
                    if(handler != null)
                    {
                        handler.post(
                            new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        );
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the radio items that match the stored modes each time the menu opens; repeat
        // defaults to the off item.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem item;
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                if ((item = shuffleMenu.findItem(id)) != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeat = getRepeatMode();
                MenuItem item;
                int id = R.id.repeat_mode_off;
                switch(repeat)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                if ((item = repeatMenu.findItem(id)) != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The track index comes from the pending field, since the callback carries only the
        // request code. The pending fields are cleared for every code, including codes passed to
        // super.
        switch (requestCode)
        {
            case RINGTONE_CONTEXT_MENU_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_CONTEXT_MENU_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_CONTEXT_MENU_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applySoundSetting(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = NO_PENDING_REQUEST;
        pendingTrackIndex = NO_PENDING_REQUEST;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are refreshed. EXPANDED status expands again and stops there, and
        // SAVED status reloads with the one-day limit; other statuses do nothing.
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio601529_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // infoItem is stored only while a fetch is running. The scroll offset is read from the
        // live view only while the dialog is showing, so otherwise the last stored offset is not
        // written.
        if(infoItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, infoItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart()
    {
        // Reads the player type, binds the audio service once with a START intent, binds the cache
        // service and registers the three local receivers. It then refreshes the UI, which shows
        // the idle state until the service connects.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // A bind already requested, for example by playTrack, is not repeated.
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent i = new Intent("com.quanevia.app.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quanevia.app.broadcast.STATE_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.quanevia.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quanevia.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quanevia.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quanevia.app.Audio601529.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable list unless the manager is already saving, so changes such as the
        // current track persist into the JSON file.
        if(playlistExpandable && !Audio601529_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if(bindRequested)
        {
            // Clears both flags together, so the next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound)
        {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clears the cached views, so the next onStart and updatePlaybackUi look them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means the swatch gave no background color; the bar then keeps its color, but the text
        // color is still passed on.
        if(color != -1)
        {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        /**
         * Both the RINGTONE_SET and ERROR actions are received but cause no UI change.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.quanevia.app.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.quanevia.app.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the activity's playlist is replaced: the service is updated only
                // if it exists and either has no list or has one that isSameAs the old activity
                // list.
                boolean updateService = true;

                if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                // The modes are read before the swap, so the loaded list takes the stored modes
                // rather than those saved in the file.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist currentPlaylist = Audio601529_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Merging before refreshList keeps the service's current track. Refreshing the
                    // list may then use up a pending auto-play, and saving writes the merged list
                    // back to the file.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                    updatePlaybackUi();

                    // Resumes the paused blink, since the UI was just reset for the new list.
                    if(audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, for example none yet or one past the age limit, so the
                // list is rebuilt by expanding the resources.
                expandPlaylist();
            }
            else if("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;

                // Same rule as the loaded case: a service busy with another list is not given this
                // one.
                if(audioService == null ||
                        (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist currentPlaylist = Audio601529_PlaylistManager.getCurrentPlaylist();
                if(currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                // The spinner stops even when the manager had no current playlist to deliver.
                stopRefreshSpinner();
            }
            else if("com.quanevia.app.Audio601529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.quanevia.app.Audio601529.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.quanevia.app.PlaylistManager.extra.STATUS");
                if(statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that PlaylistStatus
                    // does not declare. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declares an empty receive method; this class does not register it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another playlist would overwrite this screen's controls, so they
            // are dropped.
            if(!isCurrentPlaylist())
            {
                // Updates for another playlist are not shown here
                return;
            }

            if("com.quanevia.app.broadcast.STATE_CHANGED".equals(action))
            {
                String statusString = intent.getStringExtra("com.quanevia.app.extra.STATE");
                intent.getIntExtra("com.quanevia.app.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names a value the enum does not
                // declare.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
                switch(state)
                {
                    // While preparing, the new track's title and the pause button show and the
                    // time resets, before any position arrives.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stopped service clears the title unless it already shows no_track, and
                    // resets the seek bar and time.
                    case Stopped:
                        clearSeekAndTime();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                }
                // Rows are redrawn for every state, so the per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.quanevia.app.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // The position comes with the broadcast; a missing extra shows 0.
                    int seekPos = intent.getIntExtra("com.quanevia.app.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if("com.quanevia.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle;
                String nowPlayingText = intent.getStringExtra("com.quanevia.app.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While stopped, a real text is blanked when a track
                // title is already shown, matching the Stopped case above.
                if(nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    trackTitle = nowPlayingText;
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackTitle = "";
                    }
                }
                else
                {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
            else if("com.quanevia.app.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.quanevia.app.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title with its message; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.quanevia.app.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist row's cache entry with the files on disk and, when a service is
     * bound, with the playback state, off the main thread. It returns whether any entry changed,
     * so onPostExecute redraws rows only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio601529 owner;

        @Override
        protected final Boolean doInBackground(Void... voids)
        {
            AudioCacheService cacheService;
            Playlist playlist = owner.playlist;

            boolean updateView = false;
            if(playlist != null && (cacheService = owner.audioCacheService) != null)
            {
                // Both settings are read once per pass.
                boolean cacheEnabled = CacheSettings.isCachingEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioService audioService = owner.audioService;
                if(audioService != null)
                {
                    // When the service plays another list, the now-playing item is
                    // AudioItem.empty(), so no row matches as the current one.
                    boolean playingList = owner.playlist.isSameAs(audioService.getPlaylist());
                    AudioItem nowPlayingItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
                    String itemUrl;
                    AudioItem item;
                    int count = owner.playlist.size();
                    boolean currentItem;
                    // Each row checks isCancelled, so onStop stops the pass between rows.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        if((item = owner.playlist.getItem(i)) == null)
                        {
                            continue;
                        }
                        itemUrl = item.uri;
                        currentItem = item.isSameTrack(nowPlayingItem);
                        if(cacheService.isItemPresent(itemUrl))
                        {
                            CacheItem cacheItem = cacheService.getItem(itemUrl);
                            if(cacheItem.cached)
                            {
                                // An entry flagged as cached loses its flag when caching is off or
                                // its file is gone.
                                if(!(cacheEnabled && owner.isCachedFileFound(cacheItem.fileName)))
                                {
                                    // The cached file is gone; drop it from the cache list
                                    cacheService.setItemFlag(itemUrl, false);
                                    updateView = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if(cacheEnabled && owner.isCachedFileFound(cacheItem.fileName))
                                {
                                    cacheService.setItemFlag(itemUrl, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                                updateView = true;
                            }

                            // The state comes from the entry read before the updates above, so a
                            // change made on this row is not seen until the next pass.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued entries start downloading, except live
                            // streams and items that cannot be cached.
                            if(queueEnabled && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    cacheService.downloadFile(item.uri);
                                }
                            }
                            else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingList || !currentItem))
                            {
                                // No longer playing this track
                                cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                updateView = true;
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing and PAUSED while
                        // paused; any other service state skips the update.
                        if(playingList && currentItem)
                        {
                            CacheItem.CacheState newState;
                            if(audioService.isPlaying())
                            {
                                newState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if(audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            cacheService.setItemStatus(itemUrl, newState);
                            updateView = true;
                        }
                    }
                }
                else
                {
                    // Without a service only file reconciliation runs. Rows whose state is
                    // unchanged continue early, so updateView is set only for rows that were
                    // rewritten.
                    String itemUrl;
                    AudioItem item;
                    int count = owner.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        if((item = owner.playlist.getItem(i)) == null)
                        {
                            continue;
                        }
                        itemUrl = item.uri;
                        if(cacheService.isItemPresent(itemUrl))
                        {
                            CacheItem cacheItem = cacheService.getItem(itemUrl);
                            if(cacheItem.cached)
                            {
                                if(cacheEnabled && owner.isCachedFileFound(cacheItem.fileName))
                                {
                                    continue;
                                }
                                // The cached file is gone; drop it from the cache list
                                cacheService.setItemFlag(itemUrl, false);
                            }
                            else
                            {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if(cacheEnabled && owner.isCachedFileFound(cacheItem.fileName))
                                {
                                    cacheService.setItemFlag(itemUrl, true);
                                }
                                else
                                {
                                    cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            updateView = true;
                        }
                    }
                }
            }

            return updateView;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean updateView)
        {
            // Nothing is redrawn after cancellation, when no entry changed, or when the list view
            // is gone.
            if(!isCancelled() && updateView && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
