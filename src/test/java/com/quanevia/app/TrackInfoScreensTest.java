/*
 * Runs one Track info scenario against four screen activities, each launched through Host by name
 * and paired with what that screen does with an asset it cannot open. Every test reaches a row of
 * the wanted track type through the screen's private playlist field and picks the group 6 entry of
 * that row's context menu. It checks that a showing progress dialog comes first, settles until the
 * activity no longer holds dialog 3, then checks the dialog shown last. Tests that swap the
 * AsyncTask executor for a list decide when the fetch runs relative to a cancel or a recreate.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Track info from a row's context menu (group 6) on each screen: progress dialog, then the info dialog. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreensTest {
    /**
     * Expected texts are joined with the JVM's line separator, so the dialog text must use that
     * same separator for the equality checks and the statistics regex to pass.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Each array becomes one constructor call, and name = "{0}" labels the run with the screen.
     * The second string is read only by assetThatCannotBeOpened, where anything but "toast" or
     * "info" means the progress dialog just closes.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // What each screen's code does when an asset cannot be opened: 601414 toasts the error,
        // 601529 only closes the progress dialog, 601534 and 601545 show the info without metadata.
        return Arrays.asList(new Object[][] {{"Audio601414", "toast"}, {"Audio601529", "nothing"},
            {"Audio601534", "info"}, {"Audio601545", "info"}});
    }

    private final String screen;
    private final String unopenableAsset;
    private Host host;
    /**
     * Kept so that rotate can recreate the screen; activity is then reassigned so the helpers act
     * on the new instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public TrackInfoScreensTest(String screen, String unopenableAsset) {
        this.screen = screen;
        this.unopenableAsset = unopenableAsset;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        controller = host.launch(screen, null);
        activity = controller.get();
        awaitPlaylist(host, activity);
    }

    /** An expandable playlist arrives from its manager's worker thread, which may take a while. */
    static void awaitPlaylist(Host host, Activity activity) throws Exception {
        // Gives up after 50 settle rounds even when the playlist is still null; the caller's first
        // use of it then throws a NullPointerException.
        for (int i = 0; i < 50 && playlist(activity) == null; i++) {
            host.settle();
        }
    }

    static Playlist playlist(Activity activity) throws Exception {
        // getDeclaredField sees only fields declared on the runtime class itself, so every screen
        // class must declare its own playlist field; otherwise NoSuchFieldException ends the test.
        Field field = activity.getClass().getDeclaredField("playlist");
        field.setAccessible(true);
        return (Playlist) field.get(activity);
    }

    /**
     * The first row of that kind. A screen that has none gets its last row turned into one (a file
     * or the live stream on the media server), so its own code takes that kind's path.
     */
    static int row(Activity activity, AudioItem.TrackType type) throws Exception {
        Playlist playlist = playlist(activity);
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type == type) {
                return i;
            }
        }
        // The item is changed in place in the screen's own playlist, so the screen's code sees the
        // new uri and type. For example, a screen with five rows and no STREAM row gets row 4
        // pointed at the media server's /stream mount on port 8765, and 4 is returned.
        AudioItem item = playlist.getItem(playlist.size() - 1);
        item.uri = type == AudioItem.TrackType.STREAM ? "http://localhost:8765/stream" : "http://localhost:8765/tone.wav";
        item.type = type;
        return playlist.size() - 1;
    }

    /** The row's context menu as the screen builds it, and its entry of that group (null if absent). */
    static MenuItem entry(Activity activity, int group, int row) {
        // A fresh menu is filled by the activity, which must implement
        // PlaylistAdapter.ContextMenuCreator; the first item of the group wins, in the order the
        // screen added the items.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.ContextMenuCreator) activity).onCreateItemContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Picks Track info on the row and checks the progress dialog it opens. */
    private ProgressDialog trackInfo(int row) {
        activity.onContextItemSelected(entry(activity, 6, row));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(progress.isShowing());
        return (ProgressDialog) progress;
    }

    /** Settles until the progress dialog is gone: the task reads on its own thread. */
    private void awaitFetch() throws Exception {
        // Runs at most 50 settle rounds. The loop ends once the activity no longer holds a dialog
        // under id 3, the progress dialog, and the tests take that as the fetch's outcome having
        // been handled.
        for (int i = 0; i < 50 && shadowOf(activity).getDialogById(3) != null; i++) {
            host.settle();
        }
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view gives null rather than its text, so assertNull on a field checks that it
        // was hidden, not merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The info dialog on show, with the track's title (plus what was read) and its description. */
    private Dialog assertInfo(AudioItem item, String readTitle) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof ProgressDialog);
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getDialogById(3));
        // With a read title, the expected text is the item's title, two line separators, then that
        // title. For example, a track titled A that read "Tag title" must show A, a blank line and
        // Tag title.
        assertEquals(readTitle == null ? item.title : item.title + NL + NL + readTitle, text(dialog, R.id.title_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
        return dialog;
    }

    @Test
    public void assetTrackShowsTitleAndDescription() throws Exception {
        int row = row(activity, AudioItem.TrackType.ASSET);
        trackInfo(row);
        awaitFetch();

        Dialog dialog = assertInfo(playlist(activity).getItem(row), null);
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsWhatTheTaskReads() throws Exception {
        int row = row(activity, AudioItem.TrackType.REMOTE);
        AudioItem item = playlist(activity).getItem(row);
        DataSource source = DataSource.toDataSource(item.uri, new HashMap<String, String>());
        // Registered with the shadow retriever under the track's own uri before the fetch starts,
        // so a retriever the fetch opens for that uri reports this title.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        trackInfo(row);
        awaitFetch();

        assertInfo(item, "Tag title");
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        int row = row(activity, AudioItem.TrackType.STREAM);
        trackInfo(row);
        awaitFetch();

        // The media server's stream plays tone.wav (128 kbps) with room for 32 listeners; the
        // counts depend on who listens.
        String stats = text(assertInfo(playlist(activity).getItem(row), "tone"), R.id.shoutcast_text);
        // matches needs the whole text to fit, with lines joined by NL; the listener counts accept
        // any digits, and the actual text is the failure message. The read title "tone" is the
        // last field of the server's statistics line, which is the stream file's name without its
        // extension.
        assertTrue(stats, stats.matches(activity.getString(R.string.metadata_status_online) + NL
            + "Listeners: \\d+ \\(\\d+ unique\\)" + NL + "Peak listeners: \\d+" + NL
            + activity.getString(R.string.metadata_max_listeners, 32) + NL + activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void liveStreamWhoseServerDoesNotAnswerShowsTheTitleOnly() throws Exception {
        int row = row(activity, AudioItem.TrackType.STREAM);
        // Binding port 0 takes a free port; closing it at once leaves that port with nothing
        // listening, so the fetch's connection is refused.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        AudioItem item = playlist(activity).getItem(row);
        item.uri = "http://localhost:" + socket.getLocalPort() + "/stream";
        trackInfo(row);
        awaitFetch();

        assertNull(text(assertInfo(item, null), R.id.shoutcast_text));
    }

    @Test
    public void assetThatCannotBeOpened() throws Exception {
        int row = row(activity, AudioItem.TrackType.ASSET);
        AudioItem item = playlist(activity).getItem(row);
        // No asset of that name exists, so opening it fails, and the branches below check the
        // outcome listed for this screen in screens().
        item.uri = "missing.wav";
        Dialog progress = trackInfo(row);
        awaitFetch();

        assertNull(shadowOf(activity).getDialogById(3));
        if ("toast".equals(unopenableAsset)) {
            assertEquals(activity.getString(R.string.error_getting_metadata, "missing.wav"), ShadowToast.getTextOfLatestToast());
        } else if ("info".equals(unopenableAsset)) {
            assertInfo(item, null);
        } else {
            // The latest dialog is still the progress dialog object, so nothing new was shown
            // after it closed.
            assertEquals(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        List<Runnable> held = new ArrayList<>();
        // The background runnable is collected instead of run, so the cancel comes before anything
        // is read. After a settle, running the held work on the test thread lets the task end, and
        // the latest dialog must still be the progress dialog.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = trackInfo(row(activity, AudioItem.TrackType.ASSET));
        progress.cancel();
        host.settle();
        held.forEach(Runnable::run);
        awaitFetch();

        assertNull(shadowOf(activity).getDialogById(3));
        assertEquals(progress, ShadowDialog.getLatestDialog());
    }

    /**
     * Robolectric's showDialog keeps its dialogs apart from the Activity's managed dialogs, so the
     * framework's part of a rotation (create, prepare and show again the dialog that was showing)
     * is played here with showDialog on the new instance.
     */
    private void rotate(int showingDialog) {
        // recreate destroys this instance and builds a new one; the tests pass 2 while the info
        // dialog shows and 3 during the fetch.
        controller.recreate();
        activity = controller.get();
        activity.showDialog(showingDialog);
    }

    @Test
    public void rotationKeepsTheOpenInfoDialog() throws Exception {
        int row = row(activity, AudioItem.TrackType.ASSET);
        AudioItem item = playlist(activity).getItem(row);
        trackInfo(row);
        awaitFetch();
        Dialog before = assertInfo(item, null);

        rotate(2);
        host.settle();

        // A different object with the same title and description shows that the new instance built
        // its own info dialog.
        assertTrue(before != assertInfo(item, null));
    }

    @Test
    public void rotationDuringTheFetchFetchesAgain() throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // A row whose fetch needs no playlist: 601529's playlist comes back only after the restore.
        int row = playlist(activity).getItem(0).isAsset() ? playlist(activity).size() - 1 : 0;
        AudioItem item = playlist(activity).getItem(row);
        trackInfo(row);

        rotate(3);
        // held now contains what was submitted both before and after the recreate; running it on
        // the test thread means the fetch ends only once the new instance exists.
        held.forEach(Runnable::run);
        awaitFetch();

        assertInfo(item, item.type == AudioItem.TrackType.STREAM ? "tone" : null);

        // An asset is read from the screen's folder even before 601529's playlist is back.
        awaitPlaylist(host, activity);
        // The executor keeps collecting into held, so clearing it drops only the work already run.
        held.clear();
        row = row(activity, AudioItem.TrackType.ASSET);
        item = playlist(activity).getItem(row);
        trackInfo(row);
        rotate(3);
        held.forEach(Runnable::run);
        awaitFetch();

        assertInfo(item, null);
    }
}
