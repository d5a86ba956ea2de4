/*
 * Runs the same cache and playback checks against four screens, each launched through Host with
 * the real services. A row's context menu is built the way a long press builds it, and one entry
 * of a chosen menu group is selected. Each row's groups are read as a set, so tests can check
 * which entries a row offers before and after an action. Downloads run on worker threads and
 * through started services, so tests settle Host repeatedly until the cache item's state or ready
 * flag reaches the awaited value. Each row's address is read from the playlist that AudioService
 * holds.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * The cache and playback entries of each screen's row context menu (groups 11-19), picked as the
 * user does, with the real AudioCacheService and AudioService under Host; and the screen's
 * CacheSyncTask once the cache service connects again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreensTest {

    /** Screen, its rows of remote files (the only ones that can be downloaded), an asset row. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // remoteRows must stay in ascending order because the download-offer test looks rows up
        // with Arrays.binarySearch. The asset row is never 0, which the play test relies on when
        // it checks row 0.
        return Arrays.asList(new Object[][] {
            { "Audio601414", new int[] { 2 }, 1 },
            { "Audio601529", new int[] { 0, 1 }, 2 },
            { "Audio601534", new int[] {}, 1 },
            { "Audio601545", new int[] { 0 }, 2 } });
    }

    private final String screen;
    private final int[] remoteRows;
    private final int assetRow;
    private Host host;
    /**
     * The launched screen; tests pause, stop and restart it to set off the cache sync.
     */
    private ActivityController<? extends Activity> controller;

    public CacheScreensTest(String screen, int[] remoteRows, int assetRow) {
        this.screen = screen;
        this.remoteRows = remoteRows;
        this.assetRow = assetRow;
    }

    @Before
    public void setUp() throws Exception {
        // A new process: no cache index is registered yet.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screen + "_cache.dat", null);
        host = new Host();
        controller = host.launch(screen, null);
        settleUntil(() -> menu(assetRow).size() > 0); // 601529's list is expanded from the server
    }

    /** Settles until done holds: worker threads (downloads, expansion) may outlast one settle. */
    private void settleUntil(BooleanSupplier done) throws Exception {
        // At most 50 settles, each of which may itself run up to 200 rounds; the assertion fails
        // the test if done still does not hold.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            host.settle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Picks a download entry and lets the download and what follows it finish. */
    private void download(int row, int group) throws Exception {
        pick(row, group);
        String uri = uri(row);
        // Any state past the queue and the transfer counts as finished, whether or not the file
        // arrived. The extra settle runs what the finish triggers, such as playback after
        // download-and-play.
        settleUntil(() -> cache().getItem(uri).state != CacheItem.CacheState.QUEUED
            && cache().getItem(uri).state != CacheItem.CacheState.DOWNLOADING);
        host.settle();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private AudioService audio() {
        return host.service(AudioService.class);
    }

    private String uri(int row) {
        return audio().getPlaylist().getItem(row).uri;
    }

    /** The row's context menu, built by the screen as on a long press. */
    private ContextMenuBuilder menu(int row) {
        // The builder is filled by the screen's own onCreateItemContextMenu, so every screen must
        // implement PlaylistAdapter.ContextMenuCreator.
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        ((PlaylistAdapter.ContextMenuCreator) controller.get()).onCreateItemContextMenu(menu, row);
        return menu;
    }

    private Set<Integer> groups(int row) {
        ContextMenuBuilder menu = menu(row);
        // A TreeSet keeps group ids sorted, so failure messages list them in order.
        Set<Integer> groups = new TreeSet<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's menu entry of group, which must be offered. */
    private void select(int row, int group) {
        ContextMenuBuilder menu = menu(row);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                // Each entry's item id carries its row, and the screen must report the selection
                // as handled.
                assertEquals(row, item.getItemId());
                assertTrue(controller.get().onContextItemSelected(item));
                return;
            }
        }
        fail("group " + group + " not offered on row " + row + ": " + groups(row));
    }

    private void pick(int row, int group) throws Exception {
        // select alone leaves the resulting service starts queued; pick also delivers them by
        // settling.
        select(row, group);
        host.settle();
    }

    /** The service plays the current track from source: the cached file's path, or else the address. */
    private void assertPlaysFrom(String source, boolean streaming) throws Exception {
        // mediaPlayer is private, so reflection reaches the shadow player's data source: the
        // cached file's path when playing from cache, the address when streaming.
        Field field = AudioService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        assertEquals(DataSource.toDataSource(source), shadowOf((MediaPlayer) field.get(audio())).getDataSource());
        assertEquals(streaming, audio().isStreaming());
    }

    private File cachedFile(String uri) {
        return new File(cache().getItemFilePath(uri));
    }

    /** The first remote row; a screen without one gets its asset row turned into a remote file. */
    private int remoteRow() {
        if (remoteRows.length > 0) {
            return remoteRows[0];
        }
        // Changes the live playlist item in place, so uri(row) and the services see the new remote
        // address from here on.
        AudioItem item = audio().getPlaylist().getItem(assetRow);
        item.uri = "http://localhost:8765/tone.wav";
        item.type = AudioItem.TrackType.REMOTE;
        return assetRow;
    }

    @Test
    public void downloadIsOfferedForRemoteFilesOnly() {
        int rows = ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount();
        for (int row = 0; row < rows; row++) {
            // Groups 11 and 12, the two download entries, must appear on exactly the remote rows.
            boolean remote = Arrays.binarySearch(remoteRows, row) >= 0;
            assertEquals(screen + " row " + row, remote, groups(row).contains(11));
            assertEquals(remote, groups(row).contains(12));
        }
    }

    @Test
    public void downloadPutsFileInCache() throws Exception {
        int row = remoteRow();
        String uri = uri(row);
        assertFalse(groups(row).contains(19));
        download(row, 12);
        // The cached copy must match the stub file's length, found by the address's last path
        // segment, e.g. an address ending in /tone.wav is compared with stubs/media/tone.wav.
        assertEquals(new File("stubs/media/" + uri.substring(uri.lastIndexOf('/') + 1)).length(), cachedFile(uri).length());
        assertTrue(cache().isItemReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(uri).state);
        Set<Integer> groups = groups(row);
        // After the download the row offers groups 15 and 19 and no longer offers 13.
        assertTrue(groups.toString(), groups.contains(15) && groups.contains(19) && !groups.contains(13));
    }

    @Test
    public void downloadAndPlayPlaysTrackOnceDownloaded() throws Exception {
        int row = remoteRow();
        // The asset row plays first, so the checks below show download-and-play moving playback to
        // the downloaded row.
        pick(assetRow, 14);
        download(row, 11);
        assertTrue(cache().isItemReady(uri(row)));
        assertTrue(audio().isPlaying());
        assertEquals(row, audio().getPlaylist().getCurrentIndex());
        // The track plays from the cached path, with streaming off.
        assertPlaysFrom(cachedFile(uri(row)).getPath(), false);
    }

    @Test
    public void cancelDownloadStopsQueuedDownload() throws Exception {
        int row = remoteRow();
        String uri = uri(row);
        select(row, 12);
        // Without a settle, the download is still queued when the cancel entry is picked.
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(uri).state);
        select(row, 13);
        // The downloader gets the cancel while the download still waits in its queue.
        Intent download;
        // Takes started services off Robolectric's list until the downloader's intent turns up.
        // Each other intent is started again, so the settle below still delivers it, while the
        // downloader's is held back.
        while (!(download = shadowOf(host.app).getNextStartedService()).getComponent().getClassName().endsWith("FileDownloader")) {
            host.app.startService(download); // not the downloader's: left to the settle below
        }
        host.settle();
        // Handed over only after the settle has dealt with the cancel.
        host.service(FileDownloader.class).onStartCommand(download, 0, 1000);
        settleUntil(() -> cache().getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cachedFile(uri).exists());
        assertFalse(groups(row).contains(13));
    }

    @Test
    public void playPlaysRowAndOffersPauseAndStopThere() throws Exception {
        pick(assetRow, 14);
        assertTrue(audio().isPlaying());
        assertEquals(assetRow, audio().getPlaylist().getCurrentIndex());
        // Pause (16) and stop (17) are offered on the playing row only; row 0 is never the asset
        // row in these parameters.
        assertTrue(groups(assetRow).containsAll(Arrays.asList(16, 17)));
        assertFalse(groups(0).contains(16) || groups(0).contains(17));
    }

    @Test
    public void playFromCachePlaysDownloadedRow() throws Exception {
        int row = remoteRow();
        pick(assetRow, 14);
        download(row, 12);
        pick(row, 15);
        assertTrue(audio().isPlaying());
        assertEquals(row, audio().getPlaylist().getCurrentIndex());
        assertPlaysFrom(cachedFile(uri(row)).getPath(), false);
    }

    @Test
    public void pausePausesCurrentRow() throws Exception {
        pick(assetRow, 14);
        pick(assetRow, 16);
        assertTrue(audio().isPaused());
    }

    @Test
    public void stopStopsCurrentRow() throws Exception {
        pick(assetRow, 14);
        pick(assetRow, 17);
        assertTrue(audio().isStopped());
    }

    @Test
    public void resetPositionRewindsCurrentRowAndResetsItsNumber() throws Exception {
        pick(assetRow, 14);
        // Tracks last 60 s under Host, so 30000 ms falls inside the track.
        audio().seekTo(30000);
        // A nonzero number, so the reset's return to 0 is visible.
        cache().setItemNumber(uri(assetRow), 7);
        pick(assetRow, 18);
        assertTrue(audio().getPosition() < 1000);
        assertEquals(0, cache().getItem(uri(assetRow)).itemNumber);
        // Another row only has its number reset; that does not make it a cached row.
        pick(0, 18);
        assertEquals(0, cache().getItem(uri(0)).itemNumber);
        Set<Integer> groups = groups(0);
        // No cancel (13), play-from-cache (15) or delete (19) entry may appear.
        assertFalse(groups.toString(), groups.contains(13) || groups.contains(15) || groups.contains(19));
    }

    @Test
    public void deleteFromCacheRemovesFile() throws Exception {
        int row = remoteRow();
        String uri = uri(row);
        download(row, 12);
        File file = cachedFile(uri);
        pick(row, 19);
        // The ready flag may clear only after further settles.
        settleUntil(() -> !cache().isItemReady(uri));
        assertFalse(file.exists());
        assertFalse(groups(row).contains(19));
        pick(row, 14);
        assertTrue(audio().isPlaying());
        // With the file gone, the row is streamed from its address.
        assertPlaysFrom(uri, true);
    }

    @Test
    public void cacheSyncClearsFlagOfVanishedFile() throws Exception {
        int row = remoteRow();
        String uri = uri(row);
        download(row, 12);
        // With the screen paused and stopped, the file is removed behind the cache's back while
        // its index still calls it ready.
        controller.pause().stop();
        host.settle();
        assertTrue(cachedFile(uri).delete());
        assertTrue(cache().isItemReady(uri));
        // Restarting and resuming the screen runs its CacheSyncTask, which must clear the ready
        // flag and the delete entry of the missing file.
        controller.restart().resume();
        settleUntil(() -> !cache().isItemReady(uri));
        assertFalse(groups(row).contains(19));
    }
}
