/*
 * Tests setting a track as the notification, alarm or ringtone sound from the list's context menu,
 * and sharing a track. MediaRows is registered under the media store authority and records the
 * rows the app inserts. SetRingtoneService replies with a RINGTONE_SET or ERROR broadcast,
 * collected by a receiver registered before launch. Permission is controlled through the
 * WRITE_SETTINGS app op and the granted WRITE_EXTERNAL_STORAGE permission. The remote track needs
 * a TestServer running.
 */
package com.alvifen.sihr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Ringtone / notification / alarm sound, share a track. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio27420 activity;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<Intent> replies = new ArrayList<>();

    /** The media store's audio table as a device has it: rows taken by insert, removed by a DATA selection. */
    public static class MediaRows extends ContentProvider {
        /**
         * The list is static so that tests can read the rows the provider instance received.
         * onCreate clears it, so each setup starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The new row's id is the row count after adding, so the first insert returns the
            // table URI with /1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String selection, String[] args) {
            int size = rows.size();
            // The selection string is ignored. Rows are matched only on args[0] against the DATA
            // column, and the result is the number removed.
            rows.removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return size - rows.size();
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before public void start() throws Exception {
        // The app's media store inserts and deletes land in MediaRows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        // External storage is mounted by default, and one test switches it to read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { replies.add(intent); }
        }, filter);
        activity = host.launch();
        host.waitForRows(activity);
    }

    private void allowWriteSettings(boolean allowed) {
        // MODE_ALLOWED grants writing system settings to this uid and package, and MODE_ERRORED
        // refuses it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test public void anAssetBecomesTheDefaultNotificationSound() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 is the bundled asset track.
        host.contextAction(activity, 0, R.string.audio_context_menu_notification_sound);
        host.waitFor("sound set", () -> !replies.isEmpty());
        Intent reply = replies.get(0);
        assertEquals(SetRingtoneService.RINGTONE_SET, reply.getAction());
        // The URI in the reply must equal the system's current default notification sound.
        assertEquals(reply.getStringExtra(SetRingtoneService.RINGTONE_URI),
                RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION).toString());
        assertTrue(MediaRows.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "morning.mp3");
        // The copy in the public Notifications directory must be as long as the asset file it came
        // from.
        assertEquals(new File(TestServer.ASSETS + "morning.mp3").length(), copy.length());
    }

    @Test public void permissionsAreAskedThenTheRemoteTrackIsSetAsAlarm() throws Exception {
        // With write settings refused, choosing alarm sound first shows an explanation dialog.
        allowWriteSettings(false);
        host.contextAction(activity, 2, R.string.audio_context_menu_alarm_sound);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click's work start the settings screen for a result.
        host.pump();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The app op is granted before the result arrives, so the activity moves on to asking for
        // storage permission with request code 3.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server runs only around the grant, so the download that the grant starts finds
        // /remote.mp3. The wait stays inside the try so the server is still up.
        try (TestServer server = new TestServer()) {
            activity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            host.waitFor("sound set", () -> !replies.isEmpty());
        }
        assertEquals(SetRingtoneService.RINGTONE_SET, replies.get(0).getAction());
        // The server answers /remote.mp3 with evening.mp3's bytes, so the alarm copy must have
        // that file's length.
        assertEquals(new File(TestServer.ASSETS + "evening.mp3").length(),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "remote.mp3").length());
    }

    @Test public void liveStreamsRingtonesWithoutRadioMissingStorageAndFailedCopiesAreRefused() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream. It is refused with a toast, and no service is started.
        host.contextAction(activity, 3, R.string.audio_context_menu_ringtone);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // No server answers for the remote track.
        host.contextAction(activity, 2, R.string.audio_context_menu_ringtone);
        host.waitFor("error", () -> !replies.isEmpty());
        assertEquals(SetRingtoneService.ERROR, replies.get(0).getAction());
        // After the ERROR reply, no default ringtone has been set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // With phone type NONE, the test expects contextAction to fail with an AssertionError
        // because the menu item is absent.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone radio the menu offers no ringtone entry.
        assertThrows(AssertionError.class, () -> host.contextAction(activity, 0, R.string.audio_context_menu_ringtone));

        // Read-only storage counts as no external storage, so setting an alarm sound is refused
        // with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        host.contextAction(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareSendsTheTrackDescription() throws Exception {
        // Row 1 is the evening track. Sharing it starts an ACTION_SEND whose text names the
        // track's title.
        host.contextAction(activity, 1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Evening Song"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
