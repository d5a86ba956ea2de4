/*
 * Runs the same playback checks against each of the four screens, launched by name through Host,
 * and judges each check by two things: what AudioService reports and what the screen's views show.
 * setUp registers a local receiver that records every state and error the service broadcasts into
 * sent, so tests can compare the exact sequence a user action caused. Helpers tap rows, click
 * buttons and move the main looper's clock. Each of them ends with host.settle() so the screen has
 * caught up before anything is asserted. The playing MediaPlayer is read from the service's
 * private field by reflection.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * The playback jobs of the four screens, driven through their own buttons, rows and seek bar, with
 * the real AudioService under Host (every track lasts 60 s).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // One parameter set per screen; the name pattern "{0}" makes the screen string the test
        // name, and that same string is what open hands to host.launch.
        return Arrays.asList(new Object[][] { { "Audio601414" }, { "Audio601529" }, { "Audio601534" }, { "Audio601545" } });
    }

    private final String screen;
    private Host host;
    /**
     * Kept so tests can pause, stop and destroy the screen and then launch it again.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** STATE_CHANGED states and ERROR messages, in the order the service sent them. */
    private final List<String> sent = new ArrayList<>();

    public PlaybackScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter("com.quanevia.app.broadcast.STATE_CHANGED");
        filter.addAction("com.quanevia.app.broadcast.ERROR");
        // The receiver registers on host.app, which is why Host is built first in this method.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.quanevia.app.extra.STATE");
                // A STATE_CHANGED intent carries the STATE extra; any other intent is taken as an
                // ERROR and its message is stored instead, so one list holds both kinds in arrival
                // order.
                sent.add(state != null ? state : intent.getStringExtra("com.quanevia.app.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    private void open(String name, Intent extras) throws Exception {
        controller = host.launch(name, extras);
        activity = controller.get();
        // an expandable playlist comes from the manager's worker thread, which may outlast a settle
        for (int i = 0; i < 40 && rows() == 0; i++) {
            // Up to 40 settles while the list is still empty; if rows never arrive the loop just
            // gives up and the assertions fail later.
            host.settle();
        }
        // One more settle after the rows appear, so work started by their arrival, such as
        // autoplay, has finished.
        host.settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private AudioItem item(int row) {
        return service().getPlaylist().getItem(row);
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // A recycler without an adapter counts as 0 rows, which keeps open's wait loop going.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private MediaPlayer player() throws Exception {
        // Looked up by its private name, so renaming mediaPlayer in AudioService makes this throw
        // NoSuchFieldException.
        Field field = AudioService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service());
    }

    private void tapRow(int row) throws Exception {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.settle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private void run(long millis) throws Exception {
        // idleFor moves the main looper's clock forward and runs whatever was posted to fall due
        // in that window, such as time updates and the pause blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /** Lets the current track play to its end. */
    private void finishTrack() throws Exception {
        // From position 2000 of 60000 this runs 58000 ms, just enough for the completion to fire.
        run(service().getDuration() - service().getPosition());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The screen shows row playing: its title, the pause button, and the track's length. */
    private void assertPlaying(int row) {
        assertTrue(service().isPlaying());
        assertEquals(row, service().getPlaylist().getCurrentIndex());
        assertEquals(item(row).title, text(R.id.track_title));
        // The 60000 ms duration formatted as m:ss.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
    }

    @Test
    public void freshLaunchPlaysTheFirstTrack() throws Exception {
        open(screen, null);
        assertEquals(Arrays.asList("Preparing", "Playing"), sent);
        assertPlaying(0);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() throws Exception {
        open(screen, new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(Arrays.asList("Preparing", "Playing"), sent);
        assertPlaying(1);
    }

    @Test
    public void tappedRowPlaysFromItsSourceAndTheTimeAdvances() throws Exception {
        open(screen, null);
        // Walks from the last row to the first so every tap picks a track other than the one
        // playing, starting with a move away from row 0, which autoplayed at launch.
        for (int row = rows() - 1; row >= 0; row--) {
            sent.clear();
            tapRow(row);
            assertEquals(Arrays.asList("Preparing", "Playing"), sent);
            assertPlaying(row);
            // an asset plays from its file descriptor, the others from their address
            DataSource source = shadowOf(player()).getDataSource();
            // Equal data sources mean the player was given the item's uri directly; an asset must
            // not be.
            assertEquals(!item(row).isAsset(), source.equals(DataSource.toDataSource(item(row).uri)));
            run(2000);
            // 2000 ms of play shows as "0:02", and the seek bar's progress must be at least 2000.
            assertEquals("0:02", text(R.id.time_current));
            assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() >= 2000);
        }
    }

    @Test
    public void pauseBlinksTheTimeUntilPlayResumes() throws Exception {
        open(screen, null);
        // 3000 ms of play, so the paused time reads "0:03".
        run(3000);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        View time = activity.findViewById(R.id.time_current);
        // While paused the time toggles every 500 ms: hidden at 500, shown at 1000, hidden at
        // 1500, and the text stays "0:03" because the position does not move.
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        run(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        assertEquals("0:03", text(R.id.time_current));

        sent.clear();
        click(R.id.play);
        // Resuming from pause sends only Playing; there is no new Preparing.
        assertEquals(Arrays.asList("Playing"), sent);
        assertPlaying(0);
        // 3000 + 1500 = 4500 ms, which shows as "0:04", and the time stays visible because the
        // blinking has stopped.
        run(1500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void stopFromTheMenuResetsTheControls() throws Exception {
        open(screen, null);
        run(2000);
        // Stop is only reachable from the options menu; clickMenuItem does not settle, hence the
        // explicit call that follows.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service().isStopped());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndSeekBarMoveThePlayback() throws Exception {
        open(screen, null);
        // Next moves 0 to 1, previous moves back to 0, and a second previous wraps to the last
        // row.
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        click(R.id.prev);
        assertPlaying(rows() - 1);

        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true so the screen treats it as a drag;
        // 30000 is half of the 60000 maximum.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.settle();
        assertTrue(service().getPosition() >= 30000);
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() throws Exception {
        open(screen, null);
        // With the starting repeat mode, the end of row 0 moves on to row 1; each click on the
        // indicator then steps the mode as the trailing notes say.
        finishTrack();
        assertPlaying(1);
        click(R.id.indicator_repeat); // one track
        finishTrack();
        assertPlaying(1);
        click(R.id.indicator_repeat); // all tracks
        int last = rows() - 1;
        // Repeating all tracks is tested from the last row, where the end has to wrap to 0.
        tapRow(last);
        finishTrack();
        assertPlaying(0);
        click(R.id.indicator_repeat); // off
        tapRow(last);
        finishTrack();
        // With repeat off, the end of the last row stops the service instead of wrapping.
        assertTrue(service().isStopped());
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }

    @Test
    public void shuffleChangesThePlayOrder() throws Exception {
        open(screen, null);
        List<Integer> listOrder = new ArrayList<>();
        for (int row = 0; row < rows(); row++) {
            listOrder.add(row);
        }
        List<Integer> played;
        // Counts retries of an unlucky shuffle that happened to match list order.
        int tries = 0;
        do {
            tapRow(0);
            // From the second try shuffle is still on, so it is switched off first and the next
            // click builds a new order.
            if (tries > 0) {
                click(R.id.indicator_shuffle); // off
            }
            click(R.id.indicator_shuffle); // on: a new order from the playing track
            // The shuffled order starts at the playing track, so row 0 is always first.
            played = new ArrayList<>(Arrays.asList(0));
            // Collects the row reached at each track end until playback stops after the last track
            // of the order.
            for (finishTrack(); service().isPlaying(); finishTrack()) {
                played.add(service().getPlaylist().getCurrentIndex());
                assertPlaying(played.get(played.size() - 1));
            }
        } while (rows() > 2 && played.equals(listOrder) && ++tries < 20);
        assertEquals(new HashSet<>(listOrder), new HashSet<>(played));
        assertEquals(rows(), played.size());
        if (rows() > 2) {
            assertNotEquals(listOrder, played);
        }
    }

    @Test
    public void reopenedScreenAdoptsThePlaylistItsServicePlays() throws Exception {
        open(screen, null);
        tapRow(1);
        run(5000);
        // The intent held in the foreground notification's PendingIntent, which is what tapping
        // the notification would send.
        Intent fromNotification = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        host.settle();

        sent.clear();
        open(screen, fromNotification);
        // Reopening sends no broadcasts: the service goes on playing rather than starting over.
        assertEquals(new ArrayList<String>(), sent);
        assertPlaying(1);
        assertEquals("0:05", text(R.id.time_current));
        click(R.id.next);
        // Row 2, or row 0 when the playlist has only 2 rows.
        assertPlaying(2 % rows());

        // A fresh launch from the launcher leaves that playback alone too.
        run(2000);
        controller.pause().stop().destroy();
        host.settle();
        sent.clear();
        open(screen, null);
        assertEquals(new ArrayList<String>(), sent);
        assertPlaying(2 % rows());
        // Only the new track's 2000 ms count, so the time reads "0:02".
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void anotherScreensPlaylistIsLeftAlone() throws Exception {
        open(screen, null);
        ActivityController<? extends Activity> first = controller;
        // Stopped but not destroyed, so it can be restarted below.
        first.pause().stop();
        // a fixed playlist: an expandable one autoplays only while the service is stopped
        open("Audio601414".equals(screen) ? "Audio601545" : "Audio601414", null);
        Playlist other = service().getPlaylist();
        controller.pause().stop();
        host.settle();

        // Bringing the first screen back must not replace the other screen's playlist.
        first.restart().resume();
        activity = first.get();
        host.settle();
        assertSame(other, service().getPlaylist());
        assertTrue(service().isPlaying());
        // The playing track is not from this screen's playlist, so the screen shows the no_track
        // text, the play button and a zero total.
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void unplayableTrackShowsTheServiceError() throws Exception {
        open(screen, null);
        int row = 0;
        // Takes the first row that is not an asset; this needs such a row, or getItem runs past
        // the end.
        while (item(row).isAsset()) {
            row++;
        }
        DataSource bad = DataSource.toDataSource(item(row).uri);
        // that address never gets prepared; the player reports an error instead
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, source.equals(bad) ? -1 : 0));
        sent.clear();
        tapRow(row);
        // The error is raised by hand through the shadow, since the bad source never prepares.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.settle();
        String message = activity.getString(R.string.audio_service_error, item(row).title);
        // The service broadcasts Stopped and then the error text built from audio_service_error
        // and the track title, which the screen shows in place of the title.
        assertEquals(Arrays.asList("Preparing", "Stopped", message), sent);
        assertEquals(message, text(R.id.track_title));
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
    }
}
