/*
 * Runs on IntentService's single worker thread, so requests are handled one at a time in arrival
 * order. onHandleIntent reads the track, folder and sound type from the extras. copyTrack writes
 * the audio to a file in public external storage, insertIntoMediaStore registers that file, and
 * RingtoneManager then points the chosen default at the new entry. Every non-null intent ends in
 * exactly one local broadcast.
 */
package com.ixlerel.dev5820.app713352;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The track is copied into the
 * shared folder for that kind of sound, added to the media store and set as the default. The
 * result goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The three EXTRA keys are what a caller's intent must carry; the two ACTION strings are the
     * only results this service sends.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev5820.app713352.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev5820.app713352.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev5820.app713352.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.ixlerel.dev5820.app713352.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.ixlerel.dev5820.app713352.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Any failure, including a media store that refuses the entry, ends in an ERROR broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped with no broadcast at all.
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to a ringtone. The same value picks the folder, the media
        // store flags and the default to replace.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        try {
            // An item without a uri skips all work, so set stays false and an ERROR broadcast
            // still goes out.
            if (item != null && item.uri != null && item.uri.length() > 0) {
                final File file = copyTrack(item, folder, type);
                final Uri soundUri = insertIntoMediaStore(file, item.title, type);
                // When insert gives null, the current default sound is left unchanged.
                if (soundUri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
                    set = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        final Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Because the intent carries a category, a receiver's IntentFilter matches it only if the
        // filter also lists CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies a bundled asset (under the folder, when there is one) or downloads a remote track
     * into the shared folder for the type, named after the uri's last segment. A partial copy is
     * deleted.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        final String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            throw new IOException("No file name in " + item.uri);
        }
        // The file goes into the shared Ringtones, Notifications or Alarms folder, where a file of
        // the same name is overwritten.
        final File directory = Environment.getExternalStoragePublicDirectory(getDirectoryName(type));
        // isDirectory is checked first because mkdirs returns false when the directory already
        // exists.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        final File file = new File(directory, fileName);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean copied = false;
        try {
            // Asset paths are relative to the APK's assets and joined with the optional folder:
            // folder "tones" and uri "bell.mp3" open "tones/bell.mp3".
            if (item.isAsset()) {
                final String assetPath = (folder == null || folder.length() == 0)
                        ? item.uri : folder + "/" + item.uri;
                in = getAssets().open(assetPath);
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                // These timeouts make a stalled server raise SocketTimeoutException, an
                // IOException, rather than block the worker forever.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                final int code = connection.getResponseCode();
                // Any status outside 200–299 is refused before the file is opened for writing.
                // This includes a redirect that HttpURLConnection does not follow, such as one
                // from http to https.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " for " + item.uri);
                }
                in = connection.getInputStream();
            }
            // The output file is created only after the source is open.
            out = new FileOutputStream(file);
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Closing inside the try lets a flush failure throw and count as a failed copy.
            // Setting out to null keeps finally from closing it a second time.
            out.close();
            out = null;
            copied = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Nothing more to read
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // The file is deleted below
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            // copied becomes true only after a complete write and close, so any exception on the
            // way deletes the partial file before it propagates.
            if (!copied) {
                file.delete();
            }
        }
        return file;
    }

    /**
     * Any earlier entry for the same path is replaced. The title falls back to the file name.
     * Returns null when the media store refuses the entry.
     */
    private Uri insertIntoMediaStore(File file, String title, int type) {
        final String path = file.getAbsolutePath();
        // getContentUriForPath chooses the internal or external audio table from where the path
        // lies.
        final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removing any row whose DATA is this path keeps repeated sets of the same track from
        // leaving two entries for one file.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (title != null && title.length() > 0) ? title : file.getName());
        // The MIME type is always audio/mpeg, whatever the file holds.
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three known types exactly one of these flags is true; any other type sets none
        // of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(contentUri, values);
    }

    /**
     * Ringtones are the default kind.
     */
    private static String getDirectoryName(int type) {
        // For example TYPE_ALARM stores under the public Alarms folder, while TYPE_ALL or any
        // other value falls through to Ringtones.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
