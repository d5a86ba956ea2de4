/*
 * Opens each of four screens through Host and drives it only through its own views: toolbar menu
 * items, playlist rows, the shuffle and repeat indicators, and the long-press context menu.
 * Results are read back from the screen's views, toasts and dialogs, and from AudioService's
 * current item and modes. Every interaction is followed by settle(), because the screen's
 * <screen>_PlaylistManager IntentService works on its own looper that idling the main looper never
 * runs; settle reaches that looper by reflection and idles it in turn with the main one.
 * Parameters give each screen's expected row titles and the position of an asset row, used by the
 * rotation test.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of each screen, opened from its launcher entry and driven through its own views and menus. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /** Screen, the rows it shows (601529's playlist entry expanded), the row of an asset track. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Titles are joined with "|" and split in the constructor; the last value is the asset
        // row's position.
        return Arrays.asList(new Object[][] {
            {"Audio601414", "Low A|High E|Server tone", 1},
            {"Audio601529", "Chime|Tone|Middle C", 2},
            {"Audio601534", "Live tone|Low G", 1},
            {"Audio601545", "Chime|Live tone|High A", 2}});
    }

    private final String screen;
    private final List<String> titles;
    private final int assetRow;
    private Host host;
    /**
     * Kept so the rotation test can drive a configuration change; activity() always asks it for
     * the current instance, which is a new object after recreation.
     */
    private ActivityController<? extends Activity> controller;

    public ScreensTest(String screen, String titles, int assetRow) {
        this.screen = screen;
        this.titles = Arrays.asList(titles.split("\\|"));
        this.assetRow = assetRow;
    }

    @Before
    public void open() throws Exception {
        host = new Host();
        controller = host.launch(screen, null);
        settle();
    }

    /** host.settle(), also letting the screen's playlist manager finish the work on its worker thread. */
    private void settle() throws Exception {
        // mServiceLooper is IntentService's private field holding the looper of its worker thread.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        // The manager class is named by appending "_PlaylistManager" to the screen name in Host's
        // package, so "Audio601414" gives com.quanevia.app.Audio601414_PlaylistManager.
        IntentService manager = host.service(Class.forName(Host.class.getPackage().getName() + "." + screen
            + "_PlaylistManager").asSubclass(IntentService.class));
        // Each round idles the main looper, then the worker's, so work posted one way is run and
        // its reply handled on the next round; the closing host.settle() handles replies from the
        // second round.
        for (int i = 0; i < 2; i++) {
            host.settle();
            shadowOf((Looper) looper.get(manager)).idle();
        }
        host.settle();
    }

    private Activity activity() {
        return controller.get();
    }

    private RecyclerView list() {
        return activity().findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Only rows currently laid out have a view holder, so callers pass positions that are on
        // screen.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private Menu menu() {
        // The toolbar's own menu, so items can be triggered without opening an overflow popup.
        return ((Toolbar) activity().findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int itemId) throws Exception {
        menu().performIdentifierAction(itemId, 0);
        settle();
    }

    private void click(int viewId) throws Exception {
        // performClick returns true only when a click listener ran, so this also asserts the view
        // is wired.
        assertTrue(activity().findViewById(viewId).performClick());
        settle();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String string(int resId, Object... args) {
        return activity().getString(resId, args);
    }

    /** Long-presses a row and returns the context menu the screen shows. */
    private AlertDialog contextMenu(int position) throws Exception {
        assertTrue(row(position).performLongClick());
        settle();
        // The context menu is shown as an android.app.AlertDialog, so the latest one is the menu
        // just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static List<String> entries(AlertDialog menu) {
        List<String> entries = new ArrayList<>();
        // Each adapter item is the MenuItem behind a list entry, read in display order.
        ListAdapter adapter = menu.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            entries.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return entries;
    }

    private void choose(AlertDialog menu, int titleRes) throws Exception {
        // Looks up the position by title text, so the test does not depend on where the entry
        // sits.
        int index = entries(menu).indexOf(string(titleRes));
        assertTrue(menu.getListView().performItemClick(null, index, index));
        settle();
    }

    private List<String> rowTitles() {
        List<String> shown = new ArrayList<>();
        // Only attached children are read, so the comparison with all titles needs every row to
        // fit on screen.
        for (int i = 0; i < list().getChildCount(); i++) {
            shown.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    @Test
    public void opensWithTitleToolbarAndRows() {
        // The title string is looked up by resource name, e.g. "Audio601534_activity_title", and
        // must appear both as activity title and toolbar title.
        String title = string(activity().getResources().getIdentifier(screen + "_activity_title", "string",
            activity().getPackageName()));
        assertEquals(title, activity().getTitle().toString());
        assertEquals(title, ((Toolbar) activity().findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull(menu().findItem(R.id.share));
        assertEquals(titles, rowTitles());
        // Either button may be showing, depending on whether playback has started by this point.
        assertTrue(activity().findViewById(R.id.play).isShown() || activity().findViewById(R.id.pause).isShown());
    }

    @Test
    public void tappingRowPlaysThatTrack() throws Exception {
        assertTrue(row(1).performClick());
        settle();
        assertEquals(titles.get(1), service().getCurrentItem().title);
        assertTrue(service().isPlaying());
        // Activation marks the current track's row; the previously first row must lose it.
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void longPressOpensContextMenu() throws Exception {
        AlertDialog menu = contextMenu(0);
        // Only the first five entries are checked, in this order; anything after them is not
        // constrained.
        assertEquals(Arrays.asList(string(R.string.audio_context_menu_track_info),
            string(R.string.audio_context_menu_ringtone), string(R.string.audio_context_menu_notification_sound),
            string(R.string.audio_context_menu_alarm_sound), string(R.string.audio_context_menu_share)),
            entries(menu).subList(0, 5));
        // The menu is dismissed first so the next long-press builds a fresh dialog under the
        // changed phone type.
        menu.dismiss();
        settle();
        // No ringtone entry on a device without a phone.
        shadowOf((TelephonyManager) activity().getSystemService(Activity.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(entries(contextMenu(0)).contains(string(R.string.audio_context_menu_ringtone)));
    }

    @Test
    public void shareSendsNowPlayingText() throws Exception {
        select(R.id.share);
        Intent sent = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The assertion message is the full share text; it must start with listening_to formatted
        // with the first title, which is the current track after launch.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT)
            .startsWith(string(R.string.listening_to, titles.get(0))));
    }

    @Test
    public void shuffleAndRepeatSubmenusSetTheModes() throws Exception {
        select(R.id.shuffle_mode_on);
        select(R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        activity().invalidateOptionsMenu(); // the menu is made and prepared again, as when it next opens
        settle();
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void indicatorButtonsToggleModesWithToastAndTint() throws Exception {
        ImageView shuffle = activity().findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity().findViewById(R.id.indicator_repeat);
        // The shuffle button's filter before any toggle is the off tint; the repeat button is
        // compared with the same off and on values, so both indicators must use one tint per
        // state.
        Object off = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        Object on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        click(R.id.indicator_shuffle);
        assertEquals(string(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, shuffle.getColorFilter());

        assertEquals(off, repeat.getColorFilter());
        // Repeat cycles off, one track, all tracks, off, with one toast per step; only the
        // one-track and off tints are checked.
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(on, repeat.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(string(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(off, repeat.getColorFilter());
    }

    @Test
    public void refreshSpinsWhileExpandingThenRedrawsList() throws Exception {
        MenuItem refresh = menu().findItem(R.id.refresh);
        // Only Audio601529 has an expandable playlist entry, so the other screens have no refresh
        // item at all.
        if (!screen.equals("Audio601529")) {
            assertNull(refresh); // a fixed playlist has nothing to refresh
            return;
        }
        // The adapter's first item is kept to prove refresh replaces the data with new objects
        // while the titles stay the same.
        Object before = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        assertTrue(menu().performIdentifierAction(R.id.refresh, 0));
        // While expansion runs on the manager's thread the item shows a ProgressBar as its action
        // view; the settle that follows lets it finish and clear the view.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        settle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertNotSame(before, ((PlaylistAdapter) list().getAdapter()).getItem(0));
        assertEquals(titles, rowTitles());
    }

    @Test
    public void gotoCurrentTrackAndStop() throws Exception {
        // The no_current_track toast appears while the service still reports playing; stop then
        // moves it to stopped.
        select(R.id.goto_current_track);
        assertEquals(string(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(service().isPlaying());
        select(R.id.stop);
        assertTrue(service().isStopped());
    }

    /**
     * The small portrait size, swapped below for a landscape one, makes the list scroll so a
     * restored position can be seen.
     */
    @Test
    @Config(qualifiers = "w300dp-h320dp-port")
    public void rotationKeepsListPositionModesAndTrackInfo() throws Exception {
        int last = titles.size() - 1;
        list().scrollToPosition(last);
        settle();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();
        // Scrolling to the last row must bring it fully into view before rotation.
        assertEquals(last, rows.findFirstCompletelyVisibleItemPosition());
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        // Captured after both indicators are on, as the tint both must show after rotation.
        Object on = ((ImageView) activity().findViewById(R.id.indicator_shuffle)).getColorFilter();
        choose(contextMenu(assetRow), R.string.audio_context_menu_track_info);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles.get(assetRow), ((TextView) info.findViewById(R.id.title_text)).getText().toString());

        Activity before = activity();
        // The leading "+" changes only the given qualifiers, flipping to landscape with width and
        // height swapped.
        RuntimeEnvironment.setQualifiers("+w320dp-h300dp-land");
        controller.configurationChange();
        controller.visible(); // the new window, as the system shows it after the change
        settle();
        // configurationChange recreated the activity rather than keeping the old instance.
        assertNotSame(before, activity());
        rows = (LinearLayoutManager) list().getLayoutManager();
        if (last > 1) { // with two rows RecyclerView's own saved anchor is row 0, which it restores to the top here
            assertTrue(rows.findFirstVisibleItemPosition() > 0);
            assertEquals(last, rows.findLastVisibleItemPosition());
        }
        // Modes live in AudioService, so the new activity's indicators must redraw them from the
        // service.
        assertEquals(on, ((ImageView) activity().findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(on, ((ImageView) activity().findViewById(R.id.indicator_repeat)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // Robolectric's ShadowActivity keeps managed dialogs in a map of its own, so the framework's
        // save and re-show of the open dialog does not run: show it again as the framework would.
        activity().showDialog(2);
        info = ShadowDialog.getLatestDialog();
        // The re-shown track info dialog belongs to the new activity and still shows the asset
        // row's title.
        assertSame(activity(), info.getOwnerActivity());
        assertTrue(info.isShowing());
        assertEquals(titles.get(assetRow), ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
