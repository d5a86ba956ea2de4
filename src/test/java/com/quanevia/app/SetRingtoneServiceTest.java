/*
 * Runs SetRingtoneService on the test thread with the extras a screen sends, then idles the main
 * looper so its local broadcasts reach a recorder registered for the RINGTONE_SET and ERROR
 * actions. Success tests read back the media store row the new default URI points to and compare
 * folder, name, title, type flags and file size with the source. Refusal tests check for a single
 * ERROR answer, no content resolver insert, and, for streams, an unset default. MediaServer is
 * started before each test so a remote item can be downloaded.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions all share this prefix; the recorder strips it before storing an
     * action.
     */
    private static final String PREFIX = "com.quanevia.app.SetRingtoneService.";

    private Application app;
    /** Actions of the SetRingtoneService broadcasts heard, as the screens register for them. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Serves the stub media that remoteFileIsDownloaded compares against
        // stubs/media/chime.wav.
        MediaServer.startDefault();
        app = RuntimeEnvironment.getApplication();
        // Robolectric starts with the external storage "removed".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One filter for both possible answers; the default category is added as the screens add
        // it.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Starts the service as the screens do and runs it to its end. */
    private void setAs(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // create() runs the service's onCreate; calling onHandleIntent directly keeps the work on
        // this thread, so it is finished when the call returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through the main looper, so idling it hands
        // queued answers to the recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowContentResolver.InsertStatement> inserts() {
        return shadowOf(app.getContentResolver()).getInsertStatements();
    }

    /** The media store's row for a default sound: relative path, file, title and the three flags. */
    private ContentValues row(Uri uri) {
        Cursor cursor = app.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }

    @Test
    public void assetBecomesTheRingtoneNotificationAndAlarmSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        // The asset's byte length, for checking that each copy in the media store is complete.
        long size = app.getAssets().openFd("Audio601414/playlist_4/low_a.wav").getLength();
        for (int i = 0; i < types.length; i++) {
            // The same asset each round; every type gets its own row, so earlier defaults stay as
            // they were.
            setAs(new AudioItem("low_a.wav", "Low A", "A tone", AudioItem.TrackType.ASSET), "Audio601414/playlist_4", types[i]);

            assertEquals("RINGTONE_SET", heard.get(i));
            ContentValues values = row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            // The relative path must begin with the standard folder for that type, e.g.
            // DIRECTORY_RINGTONES for TYPE_RINGTONE.
            assertTrue(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith(folders[i]));
            assertEquals("low_a.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Low A", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals(size, new File(values.getAsString(MediaStore.MediaColumns.DATA)).length());
            // Only the flag of the type just set is 1: with i = 1 (notification) IS_RINGTONE and
            // IS_ALARM must both read 0.
            for (int j = 0; j < flags.length; j++) {
                assertEquals(i == j ? 1 : 0, (int) values.getAsInteger(flags[j]));
            }
        }
    }

    @Test
    public void remoteFileIsDownloaded() throws Exception {
        // A remote item has no asset folder, so an empty folder is passed.
        setAs(new AudioItem("http://localhost:8765/chime.wav", "Chime", "", AudioItem.TrackType.REMOTE), "",
            RingtoneManager.TYPE_NOTIFICATION);

        assertEquals("[RINGTONE_SET]", heard.toString());
        ContentValues values = row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The downloaded copy must have the same length as the stub file the server serves.
        assertEquals(new File("stubs/media/chime.wav").length(), new File(values.getAsString(MediaStore.MediaColumns.DATA)).length());
    }

    @Test
    public void liveStreamIsRefused() {
        setAs(new AudioItem("http://localhost:8765/stream", "Live", "", AudioItem.TrackType.STREAM), "",
            RingtoneManager.TYPE_ALARM);

        assertEquals("[ERROR]", heard.toString());
        // Refused before anything was written to the media store.
        assertTrue(inserts().isEmpty());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noExternalStorageIsRefused() {
        // Unmounted storage must stop the service before any copy is made, even for an asset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        setAs(new AudioItem("low_a.wav", "Low A", "", AudioItem.TrackType.ASSET), "Audio601414/playlist_4",
            RingtoneManager.TYPE_RINGTONE);

        assertEquals("[ERROR]", heard.toString());
        assertTrue(inserts().isEmpty());
    }
}
