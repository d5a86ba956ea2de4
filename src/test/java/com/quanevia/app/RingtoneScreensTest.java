/*
 * Checks that each of the four screens can make a playlist row's sound the ringtone, notification
 * or alarm sound, through context-menu groups 1 to 3, with SetRingtoneService doing the work.
 * setUp launches the screen through Host and waits for its playlist with TrackInfoScreensTest's
 * helpers. It then reads the activity's SetRingtoneReceiver field and LocalBroadcastManager's
 * private receiver map by reflection, and registers a recorder under the very same IntentFilter,
 * so the test hears exactly what the screen hears. Each test sets storage state, the
 * write-settings app op and storage permission, selects an entry, settles until answers arrive,
 * and checks the media store default, any dialog or toast, and the heard actions.
 */
package com.quanevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Set as ringtone / notification / alarm sound (groups 1, 2, 3) from a row's context menu on each screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneScreensTest {
    /**
     * The only runtime permission these tests expect the screens to request; grantRequestedStorage
     * asserts the request holds exactly this one.
     */
    private static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Each array becomes the single constructor argument, and the name pattern labels each run
     * with that screen name, which is also what Host.launch starts.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio601414"}, {"Audio601529"}, {"Audio601534"}, {"Audio601545"}});
    }

    private final String screen;
    private Host host;
    private Activity activity;
    /** SetRingtoneService broadcasts that reach the screen's own receiver filter. */
    private final List<String> heard = new ArrayList<>();

    public RingtoneScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh Host for every test, so no activity, service or broadcast registration carries
        // over from an earlier run.
        host = new Host();
        activity = host.launch(screen, null).get();
        // The playlist must be loaded before listening starts and before any test looks up a row
        // by track type.
        TrackInfoScreensTest.awaitPlaylist(host, activity);
        listenAsTheScreen();
    }

    /** Registers a recorder with the filter the screen's SetRingtoneReceiver is registered with. */
    @SuppressWarnings("unchecked")
    private void listenAsTheScreen() throws Exception {
        Object receiver = null;
        // Matches on the simple type name, so the test needs no access to the receiver's class; if
        // several fields match, the last one read wins.
        for (Field field : activity.getClass().getDeclaredFields()) {
            if (field.getType().getSimpleName().equals("SetRingtoneReceiver")) {
                field.setAccessible(true);
                receiver = field.get(activity);
            }
        }
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(activity);
        // mReceivers maps each registered receiver to its registration records; the first record's
        // filter field holds the IntentFilter the screen registered with.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Object record = ((Map<Object, List<?>>) receivers.get(manager)).get(receiver).get(0);
        Field filter = record.getClass().getDeclaredField("filter");
        filter.setAccessible(true);
        // Reusing that filter object means the recorder matches the same actions and categories as
        // the screen's receiver, so an answer the screen would miss is missed here too.
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the service's action prefix so entries read as "RINGTONE_SET"; an action
                // without that prefix is stored whole.
                heard.add(intent.getAction().replace("com.quanevia.app.SetRingtoneService.", ""));
            }
        }, (IntentFilter) filter.get(record));
    }

    /** Settles until the screen has heard that many answers: SetRingtoneService works on its own thread. */
    private void awaitHeard(int count) throws Exception {
        // Stops early once count answers are in; after 50 rounds it returns without failing, and
        // the caller's assertEquals on heard.size() reports the shortfall.
        for (int i = 0; i < 50 && heard.size() < count; i++) {
            host.settle();
        }
    }

    /** Presses the dialog's button; AlertDialog delivers the click through the main looper. */
    private void pressOk(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the click's work run, so the activity start or permission request it
        // triggers is recorded before the test inspects it.
        host.settle();
    }

    /**
     * MODE_ERRORED makes the screen find write-settings access missing, sending it down the path
     * that opens the system settings page, as permissionsAreAskedForAndTheRequestResumes checks.
     */
    private void allowWriteSettings(boolean allowed) {
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
            activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int row) {
        // Passing the looked-up entry straight to onContextItemSelected skips showing the context
        // menu; group 1, 2 or 3 picks ringtone, notification or alarm.
        activity.onContextItemSelected(TrackInfoScreensTest.entry(activity, group, row));
    }

    /** Answers the screen's storage permission request, as the system does after the user grants it. */
    private void grantRequestedStorage() throws Exception {
        // The last request must be for storage alone; the grant goes to the shadow application
        // first so later permission checks agree with the GRANTED result passed in.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(WRITE_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(WRITE_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        // Settling lets the resumed request start SetRingtoneService.
        host.settle();
    }

    /** The media store's entry that is now the default of that type: a copy of the asset, flagged as that type. */
    private void assertDefault(int type, String flag, AudioItem item) {
        // getActualDefaultRingtoneUri reads the system's current default of that type, and
        // querying it yields the media store row the screen's request inserted.
        Cursor cursor = activity.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(activity, type),
            null, null, null, null);
        assertTrue(cursor.moveToFirst());
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        // For an asset item the uri field holds the bare file name (as "low_a.wav" in
        // SetRingtoneServiceTest), so the copy keeps the asset's file name.
        assertEquals(item.uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(item.title, values.getAsString(MediaStore.MediaColumns.TITLE));
        // Only the requested type's flag is checked here; SetRingtoneServiceTest checks that the
        // other two stay 0.
        assertEquals(1, (int) values.getAsInteger(flag));
    }

    private static String message(Dialog dialog) {
        // Reads the platform message view that AlertDialog fills with its message text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void assetBecomesTheRingtoneNotificationAndAlarmSound() throws Exception {
        // Storage is mounted so the service gets past its external-storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        int row = TrackInfoScreensTest.row(activity, AudioItem.TrackType.ASSET);
        AudioItem item = TrackInfoScreensTest.playlist(activity).getItem(row);
        // types and flags are parallel arrays indexed by group - 1, so group 2 pairs
        // TYPE_NOTIFICATION with IS_NOTIFICATION.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        // heard accumulates across rounds, so after group g exactly g answers are expected; for
        // group 3 that means size 3 and heard.get(2).
        for (int group = 1; group <= 3; group++) {
            select(group, row);
            // Once granted, the permission stays, so groups 2 and 3 go straight to the service.
            if (group == 1) {
                // The storage permission is asked for at once (no rationale wanted) and the request resumes on the grant.
                grantRequestedStorage();
            }
            awaitHeard(group);

            assertEquals(group, heard.size());
            assertEquals("RINGTONE_SET", heard.get(group - 1));
            assertDefault(types[group - 1], flags[group - 1], item);
        }
    }

    @Test
    public void permissionsAreAskedForAndTheRequestResumes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Write-settings access is denied and a rationale is wanted, so the screen must show both
        // explanatory dialogs before it can proceed.
        allowWriteSettings(false);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_STORAGE, true);
        int row = TrackInfoScreensTest.row(activity, AudioItem.TrackType.ASSET);

        select(2, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Group 2 hits the write-settings check first; the storage explanation only appears after
        // that step resumes.
        assertEquals(activity.getString(R.string.write_settings_permission_request), message(dialog));
        pressOk(dialog);
        // OK starts the system write-settings screen for a result, with this app's package URI so
        // it opens on this app's own entry.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Access is allowed before the result arrives, so the screen finds it in place when it
        // resumes and moves on to storage.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        dialog = ShadowDialog.getLatestDialog();
        // The rationale flag set above makes the screen explain the storage request before asking
        // for it.
        assertEquals(activity.getString(R.string.file_save_permission_request), message(dialog));
        pressOk(dialog);
        grantRequestedStorage();
        awaitHeard(1);

        // Exactly one answer: the interrupted request is resumed once, not repeated.
        assertEquals(Arrays.asList("RINGTONE_SET"), heard);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            TrackInfoScreensTest.playlist(activity).getItem(row));
    }

    @Test
    public void liveStreamIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        // Both permissions are in place, so only the track type can cause the refusal.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_STORAGE);

        select(3, TrackInfoScreensTest.row(activity, AudioItem.TrackType.STREAM));
        host.settle();

        // The toast's format argument is the alarm sound label, matching group 3.
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
            ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
        // No alarm default was ever set, so the setting reads back as null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void noExternalStorageIsRefused() throws Exception {
        // No storage state is set, so it stays in Robolectric's initial removed state.
        allowWriteSettings(true);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_STORAGE);

        select(2, TrackInfoScreensTest.row(activity, AudioItem.TrackType.ASSET));
        host.settle();

        // The notification sound label fills the message because group 2 was chosen.
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)),
            ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void ringtoneIsOfferedOnlyWithTelephony() throws Exception {
        int row = TrackInfoScreensTest.row(activity, AudioItem.TrackType.ASSET);
        // With the default phone type the ringtone entry exists; after PHONE_TYPE_NONE the screen
        // no longer offers it.
        assertNotNull(TrackInfoScreensTest.entry(activity, 1, row));
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TrackInfoScreensTest.entry(activity, 1, row));
    }
}
