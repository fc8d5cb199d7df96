/*
 * Drives a row's context-menu choice through to its sound being stored and made the system
 * default. Along the way it covers write-settings access, the storage permission, the screen's own
 * checks and SetRingtoneService. setUp mounts external storage, installs MediaStoreStandIn under
 * the media store authority so inserted rows and their uris can be inspected, starts the app, and
 * records the service's RINGTONE_SET and ERROR broadcasts. The helpers choose, confirm and
 * answerStorage each advance one stage and then run queued work, so each test reads as the user's
 * sequence of actions.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A row's context menu sets its track as ringtone (group 1), notification (2) or alarm (3).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Used both for the service's broadcast action names and for its intent extras.
     */
    private static final String PREFIX = "com.ixlerel.dev5820.app713352.SetRingtoneService.";

    /**
     * The host's part: Robolectric's own media provider takes no entry outside its storage volumes,
     * so the media store is this list.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * The two lists run in parallel: index i holds the values and the uri of the i-th insert.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final List<Uri> uris = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the size after adding, so the first insert returns the uri with id 1.
            uris.add(ContentUris.withAppendedId(uri, rows.size()));
            return uris.get(rows.size() - 1);
        }

        @Override public boolean onCreate() { return true; }

        @Override public int delete(Uri uri, String where, String[] args) { return 0; }

        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }

        @Override public String getType(Uri uri) { return null; }

        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private AppHost host;
    private MediaStoreStandIn mediaStore;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Storage is mounted before the app starts. One test unmounts it to reach the no-storage
        // toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before AppHost.start, so the app's inserts under MediaStore.AUTHORITY land in
        // this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        host = AppHost.start();
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action's name is kept, e.g. "RINGTONE_SET" or "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void setWriteSettingsAccess(boolean allowed) {
        // MODE_ERRORED denies the app op. The assertion confirms that Settings.System.canWrite
        // follows it, which every flow below depends on.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        assertEquals(allowed, Settings.System.canWrite(host.app));
    }

    /** Long-press a row, pick the group's entry, let the services run. */
    private void choose(int position, int group) {
        // The screen must report the item as handled. Running afterwards lets any started service
        // finish.
        assertTrue(host.activity().onContextItemSelected(host.contextItem(position, group)));
        host.run();
    }

    /** Clicks yes on the confirm dialog showing the message. */
    private void confirm(int message) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the message makes sure the right dialog is being confirmed before its yes is
        // clicked.
        assertEquals(host.app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** The system's answer to the storage permission request the screen made with the code. */
    private void answerStorage(int requestCode, boolean granted) {
        final ShadowActivity.PermissionsRequest request = shadowOf(host.activity()).getLastRequestedPermission();
        // The request code equals the menu group, which is why the tests pass 3 for alarm, 2 for
        // notification and 1 for ringtone.
        assertEquals(requestCode, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        if (granted) {
            // Granted on the shadow before the result is delivered, so any later permission check
            // by the screen agrees with the answer.
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        host.activity().onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        host.run();
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void writeSettingsAccessThenStoragePermissionThenSoundIsSet() {
        setWriteSettingsAccess(false);
        choose(0, 3);
        confirm(R.string.write_settings_permission_request);
        // The write-settings screen is opened for result with code 50 and this app's package uri,
        // so the system shows this app's toggle.
        final ShadowActivity.IntentForResult settings = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        // Allowed on the system screen: back here the storage permission is asked, then the alarm set
        setWriteSettingsAccess(true);
        shadowOf(host.activity()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        // Nothing is set yet on return, because the storage permission is still pending.
        assertNull(defaultOf(RingtoneManager.TYPE_ALARM));
        answerStorage(3, true);
        // The first insert is flagged IS_ALARM, and its uri becomes the alarm default.
        assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals(mediaStore.uris.get(0), defaultOf(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusedAccessOrPermissionSetsNothing() {
        // Write-settings access still missing on return: the choice is dropped
        setWriteSettingsAccess(false);
        choose(0, 2);
        confirm(R.string.write_settings_permission_request);
        // Returning with access still off drops the choice, so no storage request follows.
        shadowOf(host.activity()).receiveResult(shadowOf(host.activity()).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        host.run();
        assertNull(shadowOf(host.activity()).getLastRequestedPermission());
        // Storage permission denied
        setWriteSettingsAccess(true);
        choose(0, 2);
        answerStorage(2, false);
        // After a denial the reason is explained first, and its yes asks again
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(0, 1);
        confirm(R.string.file_save_permission_request);
        answerStorage(1, false);

        // None of the refused paths inserted a row, broadcast anything or changed a default.
        assertTrue(mediaStore.rows.isEmpty() && broadcasts.isEmpty());
        assertNull(defaultOf(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void checksComeInOrderEachWithItsToast() {
        shadowOf(host.app).grantPermissions(STORAGE);
        // Both items are taken before the phone type changes, because afterwards the menu no
        // longer offers the ringtone entry. The kept items still reach the screen's checks.
        final MenuItem streamRingtone = host.contextItem(3, 1);
        final MenuItem trackRingtone = host.contextItem(0, 1);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without telephony the menu offers no ringtone
        assertNull(host.contextItem(0, 1));
        final String ringtone = host.app.getString(R.string.ringtone);

        // Unmounted storage is reported first, even for the stream row. With storage mounted, the
        // same row gets the live-stream toast, and the track row then gets its own message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.activity().onContextItemSelected(streamRingtone);
        assertEquals(host.app.getString(R.string.unable_to_set_no_external_storage, ringtone), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.activity().onContextItemSelected(streamRingtone);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, ringtone), ShadowToast.getTextOfLatestToast());
        host.activity().onContextItemSelected(trackRingtone);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Running queued work confirms that none of the refused choices started the service.
        host.run();
        assertTrue(mediaStore.rows.isEmpty() && broadcasts.isEmpty());
        assertNull(defaultOf(RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void eachSoundIsCopiedStoredAndMadeTheDefault() {
        shadowOf(host.app).grantPermissions(STORAGE);
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        final String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        final String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};
        // The bundled track as ringtone and alarm, the remote one as notification
        final int[] rows = {0, 2, 0};
        final String[] files = {"morning.mp3", "remote.mp3", "morning.mp3"};
        // The group is i + 1, matching the order of types, folders and flags. Each choice adds the
        // i-th broadcast and the i-th row.
        for (int i = 0; i < 3; i++) {
            choose(rows[i], i + 1);
            assertEquals("RINGTONE_SET", broadcasts.get(i));
            final File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), files[i]);
            // A copy larger than 30000 bytes shows the track's audio was written into the public
            // folder, not an empty file.
            assertTrue(file.length() > 30000);
            final ContentValues row = mediaStore.rows.get(i);
            assertEquals(file.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // Only the chosen type's flag is true. The other two are stored as false.
            for (String flag : flags) {
                assertEquals(flag.equals(flags[i]), row.getAsBoolean(flag));
            }
            assertEquals(mediaStore.uris.get(i), defaultOf(types[i]));
        }
        // A track that cannot be fetched sets nothing and says so
        host.deliver(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("Gone", "", "http://127.0.0.1:8765/tracks/gone.mp3",
                        AudioItem.Type.REMOTE))
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.idle();
        assertEquals("ERROR", broadcasts.get(3));
        assertEquals(3, mediaStore.rows.size());
        assertEquals(mediaStore.uris.get(2), defaultOf(RingtoneManager.TYPE_ALARM));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(folders[2]), "gone.mp3").exists());
    }
}
