/*
 * Robolectric tests of AudioCacheService against a local media server. Each test drives the
 * service through onStartCommand or its methods. It then takes the helper-service intents the
 * service started from the application shadow and runs those IntentServices by hand, since
 * Robolectric only records started services. One local receiver collects every broadcast into
 * sent, and idle() drains the main looper so results posted there are delivered.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * setUp starts the server these URLs point at before each test.
     */
    private static final String SERVER = "http://localhost:8765/";
    private static final String EXTRA = "com.quanevia.app.extra.";

    private Application app;
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /** Actions of the AudioCache broadcasts sent so far. */
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after the broadcast prefix is kept, so assertions compare short names
            // such as "DOWNLOADED".
            sent.add(intent.getAction().substring("com.quanevia.app.AudioCache.broadcast.".length()));
        }
    };

    @Before
    public void setUp() throws Exception {
        MediaServer.startDefault();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("com.quanevia.app.AudioCache.broadcast." + name);
        }
        // The filter lists CATEGORY_DEFAULT so broadcasts sent with that category still match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        // Every controller a test built is destroyed, so the next test starts with no service
        // alive.
        for (ServiceController<AudioCacheService> service : services) service.destroy();
    }

    private AudioCacheService newService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // Recorded so tearDown can destroy it.
        services.add(controller);
        return controller.get();
    }

    private static Intent action(String name, String uri) {
        return new Intent("com.quanevia.app.AudioCache.action." + name).putExtra(EXTRA + "FROM_URI", uri);
    }

    /** The next service intent the app started, checked to be for cls. */
    private Intent nextStarted(Class<?> cls) {
        // The shadow queues started services in order, so each call consumes one and fails the
        // test if something else was started first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds. Each round idles the main
        // looper so work posted from other threads runs; the final assert fails the test on
        // timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** DOWNLOAD as the screens send it, with the downloader the service starts run to its end. */
    private void download(AudioCacheService service, Intent request) {
        // The downloader runs on the test thread, so the file is complete when the call returns;
        // idle then delivers what it posted to the main looper.
        service.onStartCommand(request, 0, 1);
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(nextStarted(FileDownloader.class));
        idle();
    }

    @Test
    public void downloadLandsInCacheAndStartsAutoplay() {
        AudioCacheService service = newService();
        String uri = SERVER + "tone.wav";
        Intent play = new Intent("com.quanevia.app.audio.action.PLAY", null, app, AudioService.class);
        download(service, action("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE)));

        File file = new File(service.getItemFilePath(uri));
        assertEquals(new File("stubs/media/tone.wav").length(), file.length());
        assertTrue(service.isItemReady(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals("[DOWNLOADED]", sent.toString());
        // The AUTOPLAY PendingIntent was sent after the download, which shows up as a started
        // AudioService with the PLAY action.
        assertEquals("com.quanevia.app.audio.action.PLAY", nextStarted(AudioService.class).getAction());
        // The screens look the file up by the item's file name.
        assertEquals(file.getPath(), service.getItemFilePath(service.getItem(uri).fileName));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file is already there: no download, no download notification.
        service.onStartCommand(action("DOWNLOAD", uri), 0, 2);
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingFileAndHtmlAnswerEndInError() {
        AudioCacheService service = newService();
        // Each case runs a full download and must end with the item in ERROR and no partial file
        // left behind.
        for (String name : new String[] {"missing.wav", "page.html"}) {
            download(service, action("DOWNLOAD", SERVER + name));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(SERVER + name).state);
            assertFalse(new File(service.getItemFilePath(SERVER + name)).exists());
        }
        assertEquals("[ERROR, ERROR]", sent.toString());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final AudioCacheService service = newService();
        final String uri = SERVER + "stream";
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        final Intent request = nextStarted(FileDownloader.class);
        // The downloader runs on its own thread, because onHandleIntent would otherwise hold the
        // test thread until the download ended.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Cancelling only once DOWNLOADING is seen makes the cancel meet a running download rather
        // than a queued one.
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        service.cancelDownload(uri);
        // cancelDownload starts a second FileDownloader intent. It is given to the same instance
        // through onStartCommand, as a new request reaches a running service while its worker is
        // still inside onHandleIntent.
        downloader.onStartCommand(nextStarted(FileDownloader.class), 0, 2);
        // The join is bounded, so a downloader that ignores the cancel fails the following wait
        // instead of hanging the test.
        worker.join(5000);
        waitFor(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getItemFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        AudioCacheService service = newService();
        String uri = SERVER + "tone.wav";
        download(service, action("DOWNLOAD", uri));
        File file = new File(service.getItemFilePath(uri));
        assertTrue(file.exists());

        service.onStartCommand(action("DELETE", uri), 0, 2);
        // The test waits for the DELETED broadcast before checking the file.
        waitFor(() -> sent.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isItemReady(uri));
    }

    @Test
    public void savedIndexIsLoadedByNewInstance() throws Exception {
        String key = "audio_cache.dat";
        String uri = SERVER + "tone.wav";
        AudioCacheService first = newService();
        // selectFile starts an AudioCacheLoader; running it loads the still-empty cache file
        // before the download is recorded.
        first.selectFile(key);
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        download(first, action("DOWNLOAD", uri));
        // SAVE_CACHE starts an AudioCacheSaver, which is run by hand so the index is written to
        // the file.
        first.onStartCommand(new Intent("com.quanevia.app.AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", key), 0, 2);
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        idle();

        // A new process: nothing registered, only the saved file.
        AudioCacheService.registerCache(key, null);
        AudioCacheService second = newService();
        // An entry made before the first selection is carried over into the selected cache.
        second.setItemStatus(SERVER + "chime.wav", CacheItem.CacheState.QUEUED);
        second.onStartCommand(new Intent("com.quanevia.app.AudioCache.action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", key), 0, 1);
        second.selectFile(key);
        // Only the first loader intent started after these two calls is run.
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(nextStarted(AudioCacheLoader.class));
        idle();

        assertTrue(second.isItemReady(uri));
        assertEquals(first.getItemFilePath(uri), second.getItemFilePath(uri));
        // The entry set before the first selection must survive the load.
        assertTrue(second.isItemPresent(SERVER + "chime.wav"));
        assertTrue(sent.containsAll(java.util.Arrays.asList("SAVED", "LOADED")));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInIt() {
        AudioCacheService service = newService();
        String uri = SERVER + "tone.wav";
        service.selectFile("a.dat");
        // Each bare nextStarted consumes an intent without running it, keeping the queue in step;
        // only the downloader and the updater are run.
        nextStarted(AudioCacheLoader.class);
        service.onStartCommand(action("DOWNLOAD", uri), 0, 1);
        Intent request = nextStarted(FileDownloader.class);
        // Switching to b.dat while the download is pending starts a saver and then a loader, in
        // that order.
        service.selectFile("b.dat");
        nextStarted(AudioCacheSaver.class);
        nextStarted(AudioCacheLoader.class);
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        // The finished download started an AudioCacheUpdater; running it records the item in
        // a.dat, the file selected when the download began.
        Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(nextStarted(AudioCacheUpdater.class));
        idle();

        assertTrue(AudioCacheService.getCache("a.dat").isItemReady(uri));
        assertTrue(app.getFileStreamPath("a.dat").length() > 0);
        assertFalse(service.isItemPresent(uri));
        assertEquals("[DOWNLOADED]", sent.toString());

        // A download that fails after a cache file lacking its item was selected still ends.
        String missing = SERVER + "missing.wav";
        // Clears earlier starts so that nextStarted sees only this download's request.
        shadowOf(app).clearStartedServices();
        service.onStartCommand(action("DOWNLOAD", missing), 0, 2);
        request = nextStarted(FileDownloader.class);
        service.selectFile("a.dat");
        Robolectric.buildIntentService(FileDownloader.class).create().get().onHandleIntent(request);
        idle();
        // The failed download is no longer active and the foreground has stopped, even though
        // a.dat has no entry for it.
        assertFalse(service.isActiveDownload(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
