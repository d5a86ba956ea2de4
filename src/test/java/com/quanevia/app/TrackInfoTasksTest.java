/*
 * Runs the metadata tasks directly, each with a callback that only records what it receives.
 * StreamInfoTask reads the media server's stream or a dead port, AssetInfoTask an asset
 * descriptor, and MetadataTask remote file URLs primed in the shadow retriever. setUp starts the
 * shared media server first. Empty results are checked by identity against StreamMetadata.empty(),
 * so every failed read must hand back that one shared instance.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private static final String STREAM = "http://localhost:8765/stream";

    /** What the callback received. */
    private final List<StreamMetadata> received = new ArrayList<>();
    private final MetadataTaskCallback callback = new MetadataTaskCallback() {
        @Override
        public void onMetadata(StreamMetadata metadata) {
            received.add(metadata);
        }
    };

    @Before
    public void setUp() throws Exception {
        MediaServer.startDefault();
    }

    /** Waits for the started task's end, then runs the main looper, where the callback is called. */
    private StreamMetadata await(AsyncTask<?, ?, StreamMetadata> task) throws Exception {
        // get blocks until the background work returns. Only then is the main looper idled so the
        // queued callback runs, and exactly one call must have arrived.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void liveStreamGetsTheServersStatistics() throws Exception {
        // Reading one byte waits until the server has answered, by which time its stream handler
        // has counted this listener, so the stats show at least one. Closing the stream in finally
        // ends that handler's loop.
        InputStream listener = new URL(STREAM).openStream();
        try {
            listener.read();
            StreamMetadata metadata = await(new StreamInfoTask(callback).execute(STREAM));
            assertEquals(1, metadata.online);
            assertTrue(metadata.currentListeners >= 1);
            assertTrue(metadata.uniqueListeners >= 1);
            assertTrue(metadata.peakListeners >= metadata.currentListeners);
            assertEquals(MediaServer.MAX_LISTENERS, metadata.maxListeners);
            assertTrue(metadata.bitrate > 0);
            assertEquals("tone", metadata.getStreamTitle());
        } finally {
            listener.close();
        }
    }

    @Test
    public void liveStreamWhoseServerDoesNotAnswerGivesEmpty() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // A port just freed has no listener, so the connection is refused and the task must give
        // the shared empty instance.
        assertSame(StreamMetadata.empty(), await(new StreamInfoTask(callback).execute("http://localhost:" + port + "/stream")));
    }

    @Test
    public void assetWithoutTitleTagGivesEmpty() throws Exception {
        AssetFileDescriptor descriptor = RuntimeEnvironment.getApplication().getAssets().openFd("Audio601414/playlist_4/low_a.wav");
        // Nothing is registered with the shadow retriever for this descriptor, so no title is
        // read.
        assertSame(StreamMetadata.empty(), await(new AssetInfoTask(callback).execute(descriptor)));
    }

    @Test
    public void remoteFileGivesItsTitleTag() throws Exception {
        String uri = "http://localhost:8765/chime.wav";
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime tag");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        StreamMetadata metadata = await(new MetadataTask(callback).execute(uri));
        assertNotSame(StreamMetadata.empty(), metadata);
        assertEquals("Chime tag", metadata.getStreamTitle());
        // 705600 bit/s becomes 705, because the task divides by 1000 and drops the fraction.
        assertEquals(705, metadata.bitrate);
    }

    @Test
    public void unreadableRemoteFileGivesEmpty() throws Exception {
        String uri = "http://localhost:8765/missing.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(uri, new HashMap<String, String>()),
            new IllegalArgumentException("not found"));
        // The shadow makes setDataSource throw for this uri; the task must turn that into the
        // empty result instead of failing.
        assertSame(StreamMetadata.empty(), await(new MetadataTask(callback).execute(uri)));
    }

    @Test
    public void cancelledTaskDoesNotCallBack() throws Exception {
        StreamInfoTask task = new StreamInfoTask(callback);
        task.execute(STREAM);
        task.cancel(true);
        // Polls for up to 100 rounds of 50 ms, idling the main looper each time, because the
        // status becomes FINISHED only once the task's finish is handled on the main thread.
        // cancel(true) also interrupts the running background thread.
        for (int i = 0; i < 100 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertTrue(received.isEmpty());
    }
}
