/*
 * Tests AudioService under Robolectric by calling its onStartCommand and public methods directly,
 * then checking the local broadcasts it sends, the playlist's index and state, and the shadow
 * player and service. Every media source gets a 1000 ms track that prepares at once, so moving the
 * main looper's clock on by 1000 ms ends a track. That lets the tests watch repeat, shuffle and
 * stop-at-end behaviour. setUp reaches the service through its binder rather than a start. Each
 * test then hands it a playlist and a play action as a screen would, and reads back what was
 * broadcast.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Drives AudioService through its intents and binder, with ShadowMediaPlayer tracks of 1 s. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefixes that the service's intent extras and broadcast actions carry; the helpers below
     * append short names such as TRACK_INDEX or STATE_CHANGED.
     */
    private static final String EXTRA = "com.quanevia.app.extra.";
    private static final String BROADCAST = "com.quanevia.app.broadcast.";
    /**
     * Used both as the playlist id and as the activity class that the notification is expected to
     * open.
     */
    private static final String SCREEN = "com.quanevia.app.Audio601414";
    /**
     * Base address for the generated tracks; the shadow player only records the data source, so
     * nothing has to answer there.
     */
    private static final String URL = "http://localhost:8765/";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent delivered to the receiver registered in setUp, in arrival order, so assertions
     * can check the order across actions.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Data sources the shadow player asked media info for, in order; index 0 is the first track
     * the service prepared.
     */
    private final List<DataSource> sources = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every source gets a 1000 ms duration and no preparation delay, so preparing completes as
        // soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sources.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
            filter.addAction(BROADCAST + action);
        }
        // LocalBroadcastManager delivers through a main-looper handler, so broadcasts only land
        // here after run() idles the looper.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs, and the binder's serviceReference yields the instance, so tests call
        // onStartCommand themselves.
        service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class).create().get()
            .onBind(new Intent("com.quanevia.app.audio.action.START"))).serviceReference.get();
    }

    /**
     * Track i is titled "Track i". A STREAM type gets the shared stream address and any other type
     * a file named t<i>.wav, e.g. (REMOTE, STREAM) gives t0.wav and stream. The titles array fills
     * both the second and third argument of addTracks.
     */
    private static Playlist playlist(String id, String... types) {
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = (types[i].equals("STREAM") ? URL + "stream" : URL + "t" + i + ".wav");
            titles[i] = "Track " + i;
        }
        return new Playlist.PlaylistExpander(id, "Audio601414/playlist_4").addTracks(files, titles, titles, types).build();
    }

    /** As a screen does: the hand-over, then the action of the service's getter. */
    private void send(String action, int trackIndex) {
        // An explicit intent with start id 1 every time; pause, stop, next and previous are sent
        // with -1 as the index.
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        service.onStartCommand(intent, 0, 1);
        // Drains the looper at the current time, so preparation, state changes and broadcasts
        // finish before the caller asserts.
        run(0);
    }

    private void playTrack(Playlist playlist, int index) {
        // Hands the playlist over with index 0 and resume turned off; the play action then
        // prepares the given track.
        service.setPlaylist(playlist);
        service.playlistIndex = 0;
        service.setResumePlayback(false);
        send(service.getPlayAction(), index);
    }

    private void run(long millis) {
        // idleFor moves the paused main looper's clock forward and runs whatever falls due, such
        // as a track's completion at 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private List<String> received(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(BROADCAST + action)) {
                // A null extra records an empty string per matching broadcast, so the list's size
                // counts them; String.valueOf turns numbers such as a seek position into text.
                values.add(extra == null ? "" : String.valueOf(intent.getExtras().get(EXTRA + extra)));
            }
        }
        return values;
    }

    @Test
    public void playsRemoteTrackInForegroundWithNotificationToItsScreen() {
        Playlist playlist = playlist(SCREEN, "REMOTE", "REMOTE");
        playTrack(playlist, 1);

        // Track 1 is prepared directly: its source is the first asked for, one TRACK_CHANGED is
        // sent, and the state goes from Preparing to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(1, received("TRACK_CHANGED", null).size());
        assertEquals(Arrays.asList("Track 1"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(DataSource.toDataSource(URL + "t1.wav"), sources.get(0));
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // 400 ms of looper time moves the shadow player's position on by at least as much.
        run(400);
        assertTrue(service.getPosition() >= 400);

        // The service must be in the foreground with a notification whose tap reopens SCREEN,
        // flagged as coming from the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SCREEN, tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        playTrack(playlist(SCREEN, "REMOTE", "STREAM"), 1);
        run(300);
        send(service.getPauseAction(), -1);
        int pausedAt = service.getPosition();
        // While paused, the position must not move even as the clock runs on.
        run(500);
        assertEquals(pausedAt, service.getPosition());

        // the play button: TRACK_INDEX is the playlist's current index
        send(service.getPlayAction(), 1);
        // Resuming the current index adds Paused and Playing without a second TRACK_CHANGED, and
        // the stream remains the first source prepared.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), received("STATE_CHANGED", "STATE"));
        assertEquals(1, received("TRACK_CHANGED", null).size());
        assertEquals(DataSource.toDataSource(URL + "stream"), sources.get(0));
    }

    @Test
    public void stopReleasesTheTrackAndLeavesTheForeground() {
        playTrack(playlist(SCREEN, "REMOTE"), 0);
        send(service.getStopAction(), -1);

        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        // After stop the service reports -1 as its position, has left the foreground and has
        // stopped itself.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbourTracks() {
        Playlist playlist = playlist(SCREEN, "REMOTE", "REMOTE", "REMOTE");
        playTrack(playlist, 0);
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        // The second previous goes from index 0 to the last track, 2, so the now-playing texts
        // read 0, 1, 0, 2.
        send(service.getPrevAction(), -1);
        send(service.getPrevAction(), -1);

        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("Track 0", "Track 1", "Track 0", "Track 2"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test
    public void seekMovesThePlayerAndBroadcastsThePosition() {
        playTrack(playlist(SCREEN, "REMOTE"), 0);
        service.seekTo(700);
        // The POSITION_CHANGED broadcast is only delivered once the looper runs.
        run(0);

        assertEquals(Arrays.asList("700"), received("POSITION_CHANGED", "SEEK_POSITION"));
        assertTrue(service.getPosition() >= 700);
    }

    @Test
    public void repeatOffPlaysOnAndStopsAfterTheLastTrack() {
        Playlist playlist = playlist(SCREEN, "REMOTE", "REMOTE");
        playTrack(playlist, 0);
        // One track length: track 0 completes and, with repeat off, index 1 starts. The next 1000
        // ms end the last track, and the service stops with the index left at 1.
        run(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        run(1000);

        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysTheTrack() {
        Playlist playlist = playlist(SCREEN, "REMOTE", "REMOTE");
        playTrack(playlist, 0);
        // Set through the service after playback has started; the completion then replays index 0,
        // which gives a second TRACK_CHANGED.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        run(1000);

        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, received("TRACK_CHANGED", null).size());
    }

    @Test
    public void repeatAllGoesFromTheLastTrackBackToTheFirst() {
        Playlist playlist = playlist(SCREEN, "REMOTE", "REMOTE");
        // Set on the playlist itself before the hand-over; completing the last track, index 1,
        // wraps playback to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playTrack(playlist, 1);
        run(1000);

        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffledPlaylistPlaysEachTrackOnceThenStops() {
        Playlist playlist = playlist(SCREEN, "REMOTE", "REMOTE", "REMOTE", "REMOTE");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle orders the tracks, and the manual advance picks the first of that order, which
        // playTrack then plays.
        playlist.shuffle();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        playTrack(playlist, playlist.getCurrentIndex());
        // Seeded with the first title. Each of three completions must start a further track and
        // the fourth ends playback, so four distinct titles show that no track came twice.
        Set<String> played = new HashSet<>(received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        for (int i = 0; i < 3; i++) {
            run(1000);
            assertTrue(service.isPlaying());
            played.add(service.getNowPlayingText());
        }
        run(1000);

        assertEquals(4, played.size());
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackStopsThenBroadcastsItsError() {
        Playlist playlist = playlist(SCREEN, "ASSET");
        // An asset track in a folder that does not exist cannot be prepared.
        playlist.folder = "no_such_folder";
        playTrack(playlist, 0);

        assertEquals(Arrays.asList("Preparing", "Stopped"), received("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList("Unable to play Track 0"), received("ERROR", "ERROR_MESSAGE"));
        // The error broadcast comes after the Stopped state change, as the last one sent.
        assertEquals(BROADCAST + "ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void loadedHookPlaysTheTrackOfAnAutoplayIntent() {
        // The service holds another screen's playlist, so a play intent naming SCREEN cannot be
        // served from it.
        service.setPlaylist(playlist("com.quanevia.app.Audio601529", "REMOTE"));
        Intent load = new Intent("com.quanevia.app.Audio601414.PlaylistManager.action.LOAD")
            .setClassName(app, SCREEN + "_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", SCREEN);
        // The service is expected to fire this pending intent, which Robolectric records as a
        // started service, to get SCREEN's playlist loaded.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        Playlist loaded = playlist(SCREEN, "REMOTE", "REMOTE");
        // Delivering the loaded playlist to the static hook makes the service adopt it and play
        // the waiting intent's TRACK_INDEX, 1.
        AudioService.onPlaylistLoaded(loaded);
        run(0);
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void handOverCancelsAPendingAutoplay() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "PLAYLIST_ID", SCREEN);
        // A pending autoplay request for SCREEN, with neither a load intent nor a TRACK_INDEX.
        service.onStartCommand(play, 0, 1);
        Playlist screenPlaylist = playlist("com.quanevia.app.Audio601534", "REMOTE");
        // A screen then hands over its own playlist, which must cancel the pending request.
        service.setPlaylist(screenPlaylist);
        service.playlistIndex = 0;
        service.setResumePlayback(false);

        // The late playlist for SCREEN is ignored: the handed-over playlist stays, nothing is
        // current and playback remains stopped.
        AudioService.onPlaylistLoaded(playlist(SCREEN, "REMOTE"));
        run(0);
        assertEquals(screenPlaylist, service.getPlaylist());
        assertTrue(service.isStopped());
        assertNull(service.getCurrentItem());
    }
}
