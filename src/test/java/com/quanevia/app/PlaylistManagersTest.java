/*
 * Runs the LOAD, EXPAND, SAVE and CANCEL jobs of six playlist-manager IntentServices, each
 * addressed through action and broadcast names built from its own class name. A job is run on the
 * test thread by calling onHandleIntent through reflection, and then the main looper is idled so
 * the manager's local broadcasts reach the receiver registered in setUp. The managers keep the
 * current playlist and the status in static members under one of two method names, so those are
 * also reached through reflection, trying each spelling. A local media server is started before
 * each test; the expand tests read their remote playlist from it.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LOAD / EXPAND / SAVE / CANCEL through each manager's own intents, for all six managers. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Extra keys share one prefix for all managers, unlike actions and broadcasts, which carry the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.quanevia.app.PlaylistManager.extra.";
    /**
     * Lives in the app's files directory, which is where getFileStreamPath resolves it.
     */
    private static final String FILE = "test_playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        List<Object[]> list = new ArrayList<>();
        for (Class<?> c : Arrays.asList(Audio601414_PlaylistManager.class, Audio601529_PlaylistManager.class,
                Audio601534_PlaylistManager.class, Audio601545_PlaylistManager.class,
                Audioplayer_1580369801_d0e235e5ae_PlaylistManager.class,
                Audioplayer_1582583957_b5eb2fb580_PlaylistManager.class)) {
            // The simple name serves both as the test name and as the source of the per-manager
            // prefix.
            list.add(new Object[] { c.getSimpleName(), c });
        }
        return list;
    }

    private final Class<? extends IntentService> managerClass;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;

    public PlaylistManagersTest(String name, Class<? extends IntentService> managerClass) {
        this.managerClass = managerClass;
        // For example "Audio601414_PlaylistManager" gives
        // "com.quanevia.app.Audio601414.PlaylistManager.".
        this.prefix = "com.quanevia.app." + name.replace("_PlaylistManager", "") + ".PlaylistManager.";
    }

    @Before
    public void setUp() throws Exception {
        MediaServer.startDefault();
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter, so adding DEFAULT lets broadcasts that
        // carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Built through ServiceController so onCreate runs; newInstance needs a public no-argument
        // constructor.
        manager = ServiceController.of(managerClass.newInstance(), null).create().get();
    }

    private Intent intent(String action) {
        // An explicit intent, so it targets this manager class only.
        return new Intent(prefix + "action." + action, null, app, managerClass);
    }

    /** Runs a job as the IntentService worker does and returns the broadcasts it sent. */
    private List<Intent> run(Intent intent) throws Exception {
        // Cleared first so the list returned holds only this job's broadcasts.
        broadcasts.clear();
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // onHandleIntent runs synchronously here instead of on the IntentService worker thread; a
        // failure inside it comes out wrapped in InvocationTargetException.
        handle.invoke(manager, intent);
        // LocalBroadcastManager delivers its broadcasts through the main looper, so they reach the
        // receiver only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so the next run's clear does not empty a list a test still holds.
        return new ArrayList<>(broadcasts);
    }

    /**
     * getDeclaredMethod needs the exact parameter type, and the first name that exists wins; the
     * methods are static, so the receiver passed to invoke is null.
     */
    private Object callStatic(String[] names, Class<?> type, Object arg) throws Exception {
        for (String name : names) {
            try {
                Method m = managerClass.getDeclaredMethod(name, type);
                m.setAccessible(true);
                return m.invoke(null, arg);
            } catch (NoSuchMethodException e) {
                // the other spelling
            }
        }
        throw new NoSuchMethodException(names[0]);
    }

    private void setCurrent(Playlist playlist) throws Exception {
        callStatic(new String[] { "setCurrentPlaylist", "setLoadedPlaylist" }, Playlist.class, playlist);
    }

    private Playlist current() throws Exception {
        for (String name : new String[] { "getCurrentPlaylist", "getLoadedPlaylist" }) {
            try {
                Method m = managerClass.getDeclaredMethod(name);
                m.setAccessible(true);
                return (Playlist) m.invoke(null);
            } catch (NoSuchMethodException e) {
                // the other spelling
            }
        }
        throw new NoSuchMethodException("getCurrentPlaylist");
    }

    /** The status as the screens read it (getStatus / readStatus). */
    private PlaylistStatus status() throws Exception {
        // The method must be declared with a ContextWrapper parameter; one taking Context would
        // not be found.
        return (PlaylistStatus) callStatic(new String[] { "readStatus", "getStatus" }, ContextWrapper.class, app);
    }

    private static void assertBroadcast(List<Intent> sent, String prefix, String name) {
        // Exactly one broadcast, and it must be the named one.
        assertEquals(1, sent.size());
        assertEquals(prefix + "broadcast." + name, sent.get(0).getAction());
    }

    private Playlist screenPlaylist() {
        // Three tracks from the Audio601414 arrays, which the load test relies on.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app, R.array.Audio601414_track_files,
            R.array.Audio601414_track_titles, R.array.Audio601414_track_descriptions, R.array.Audio601414_track_types);
        builder.name = "Audio601414/playlist_4";
        builder.id = "Audio601414";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.build();
    }

    private List<Intent> load(long maxAge) throws Exception {
        Intent load = intent("LOAD").putExtra(EXTRA + "FILENAME", FILE);
        // A negative maxAge sends no MAX_AGE_MILLISECS extra, leaving the manager to apply its own
        // rule.
        return run(maxAge < 0 ? load : load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        Playlist saved = screenPlaylist();
        // A shuffled order and current index 2 make the round trip check more than the list order.
        saved.shuffle();
        saved.setCurrentIndex(2);
        setCurrent(saved);
        List<Intent> sent = run(intent("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertBroadcast(sent, prefix, "PLAYLIST_SAVED");
        assertEquals(FILE, sent.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());

        // Cleared so the playlist checked afterwards can only have come from the file.
        setCurrent(null);
        sent = load(-1);
        assertBroadcast(sent, prefix, "PLAYLIST_LOADED");
        assertEquals("Audio601414", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertTrue(loaded.isSameAs(saved));
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.getItem(i).isSameTrack(saved.getItem(i)));
            assertEquals(saved.getItem(i).type, loaded.getItem(i).type);
        }
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Audio601414/playlist_4", loaded.folder);
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
        File file = app.getFileStreamPath(FILE);
        file.delete();
        // 86400000 ms is a one-day maximum age.
        List<Intent> sent = load(86400000L);
        assertBroadcast(sent, prefix, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", sent.get(0).getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistFile(screenPlaylist()).save(app, FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // A timestamp 90000000 ms, that is 25 hours, in the past is older than the one-day limit,
        // so the load reports STALE.
        json.put("timestamp", System.currentTimeMillis() - 90000000L);
        write(file, json.toString());
        sent = load(86400000L);
        assertBroadcast(sent, prefix, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status());
        // A max age of 0 (createLoadIntent) takes the same file whatever its age.
        assertBroadcast(load(0L), prefix, "PLAYLIST_LOADED");

        // Invalid JSON; only the count and the ERROR_LOADING status are checked here, not the
        // broadcast action.
        write(file, "{ not json");
        sent = load(86400000L);
        assertEquals(1, sent.size());
        assertEquals("ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    /**
     * All four array ids plus the save flag, so a successful expansion is expected to send
     * EXPANDED and then SAVED.
     */
    private Intent expandIntent(int files, int titles, int descriptions, int types) {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", files).putExtra(EXTRA + "TITLES_RES_ID", titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", types)
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * An empty playlist that carries only the id and name; expansion fills it in.
     */
    private void setTemplate() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio601529/playlist_2";
        builder.id = "Audio601529";
        setCurrent(builder.build());
    }

    @Test
    public void expandFetchesTheServerPlaylistAndSaves() throws Exception {
        app.getFileStreamPath(FILE).delete();
        setTemplate();
        // An AudioService waiting for this playlist's track 1 (the cache's autoplay intent).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The service is asked for track 1 of playlist Audio601529 before that playlist has been
        // expanded.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.quanevia.app.extra.TRACK_INDEX", 1)
            .putExtra("com.quanevia.app.extra.PLAYLIST_ID", "Audio601529"), 0, 1);
        List<Intent> sent = run(expandIntent(R.array.Audio601529_track_files, R.array.Audio601529_track_titles,
            R.array.Audio601529_track_descriptions, R.array.Audio601529_track_types));
        // Expansion broadcasts come first and the save second.
        assertEquals(2, sent.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals("Audio601529", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, status());

        Playlist expanded = current();
        assertEquals(3, expanded.size());
        // The remote entries point at the local media server started in setUp.
        assertEquals("http://localhost:8765/chime.wav", expanded.getItemUri(0));
        assertEquals("Chime", expanded.getItem(0).title);
        assertEquals("http://localhost:8765/tone.wav", expanded.getItemUri(1));
        assertTrue(expanded.getItem(1).isCacheable());
        assertTrue(expanded.getItem(2).isAsset());
        assertEquals("Audio601529/playlist_2", expanded.folder);
        // The service plays that track from the expanded playlist.
        assertSame(expanded, service.getPlaylist());
        assertEquals(1, expanded.getCurrentIndex());
        assertTrue(service.isPlaying());

        // The file written after expanding loads back with its three tracks.
        assertBroadcast(load(-1), prefix, "PLAYLIST_LOADED");
        assertEquals(3, current().size());
    }

    @Test
    public void expandableEntryThatDoesNotAnswerEndsInErrorExpanding() throws Exception {
        // The manager reads the four arrays through its resources; these ones name an address
        // where nothing listens.
        final Resources real = manager.getResources();
        // Each array has one entry: id 1 gives an address where nothing listens, id 4 gives the
        // type PLAYLIST, and every other id gives "x".
        final Resources fake = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[] { id == 1 ? "http://localhost:1/list.m3u" : id == 4 ? "PLAYLIST" : "x" };
            }
        };
        // Swapping the manager's base context by reflection makes its getResources return the fake
        // above.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(manager, new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return fake;
            }
        });
        setTemplate();
        // Ids 1 to 4 match the cases the fake resources answer.
        List<Intent> sent = run(expandIntent(1, 2, 3, 4));
        assertBroadcast(sent, prefix, "ERROR");
        assertEquals("ERROR_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // The template stays current, still empty.
        assertNotNull(current());
        assertEquals(0, current().size());
    }

    @Test
    public void cancelStopsTheJobsOfThatInstance() throws Exception {
        new Playlist.PlaylistFile(screenPlaylist()).save(app, FILE);
        // CANCEL goes through onStartCommand rather than run; afterwards both LOAD and EXPAND on
        // this same instance end as cancelled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        List<Intent> sent = load(-1);
        assertBroadcast(sent, prefix, "ERROR");
        assertEquals("CANCELLED_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        setTemplate();
        sent = run(expandIntent(R.array.Audio601529_track_files, R.array.Audio601529_track_titles,
            R.array.Audio601529_track_descriptions, R.array.Audio601529_track_types));
        assertBroadcast(sent, prefix, "ERROR");
        assertEquals("CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }
}
