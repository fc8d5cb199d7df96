/*
 * Keeps the download and playback record of each cached track in memory, keyed by source URI, and
 * saves it as JSON in app-private storage. Every setter goes through update, which uses obtain
 * under the lock to find or create the entry and lets trim push out the oldest entries beyond
 * maxSize. update then deletes their files and reports them after the lock is released. Reads
 * count as use too, because the LinkedHashMap is access ordered: getStatus or getPath on an entry
 * moves it away from eviction. save and load move the whole map to and from disk, and mergeFrom
 * folds in a second map.
 */
package com.ixlerel.dev5820.app713352;

import android.app.AppGlobals;
import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache records, keyed by the track's source URI, in least recently used order.
 * When an added entry takes the map beyond its maximum size, the least recently used entry is
 * dropped, its file deleted and the deletion reported to deleteListener.
 * <p>
 * The map is used from the main thread and from IntentService workers, so every access to the
 * entries is synchronized on the map. Listeners are called outside the lock, on the thread that
 * made the change. Records go in and out as copies.
 */
public class AudioCacheMap {

    /**
     * Told, with the entry's key, of a dropped entry's file: deleted or not.
     */
    @FunctionalInterface
    public interface DeleteListener {

        /**
         * deleted is what File.delete returned; false means the file stayed on disk although the
         * entry is gone.
         */
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A shared empty map; AudioCacheService never records into it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Directory downloads go to. AudioCacheService.onCreate sets it inside the app's cache
     * directory; until then getDirectory() works it out from the application.
     */
    static volatile String directory;

    /**
     * save writes this as "version"; load reads only "items".
     */
    private static final int FILE_FORMAT_VERSION = 1;

    /**
     * Told of every change of an entry's status.
     */
    public volatile CacheCallbacks.CacheItemListener statusListener;

    public volatile DeleteListener deleteListener;

    /**
     * Largest number of entries; 0 or less means no limit.
     */
    private final int maxSize;

    /**
     * Access ordered: iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * A map of the default cache size without listeners.
     */
    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory downloads go to: the one AudioCacheService set, else "audio" inside the
     * application's cache directory, else inside the system temporary directory.
     */
    public static String getDirectory() {
        String dir = directory;
        // An unset or empty field falls back to a default, so callers get a path even before the
        // service has run.
        if (dir == null || dir.length() == 0) {
            final Application application = AppGlobals.getInitialApplication();
            if (application != null && application.getCacheDir() != null) {
                dir = new File(application.getCacheDir(), "audio").getPath();
            } else {
                dir = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
            }
        }
        return dir;
    }

    /**
     * The local file path a download of this URI goes to, inside getDirectory(). The name is
     * the SHA-256 of the URI, so distinct URIs get distinct files, followed by the extension of
     * the URI's last path segment when it has one, for example "3f9c...e1.mp3".
     */
    public String getTempPath(String uri) {
        if (uri == null) {
            // A null URI is hashed as an empty one, so it still yields a path in the directory.
            uri = "";
        }
        final String extension = extensionOf(uri);
        final String name = extension.length() > 0 ? sha256(uri) + "." + extension : sha256(uri);
        return new File(getDirectory(), name).getPath();
    }

    public void setSize(String key, int size) {
        update(key, item -> item.size = size);
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        // With a null status the size is not recorded either.
        if (status != null) {
            setSize(key, size);
            setStatus(key, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (status == null) {
            return;
        }
        final boolean[] changed = new boolean[1];
        update(key, item -> {
            // Compared before assigning, so setting the same status twice reports only once.
            changed[0] = item.status != status;
            item.status = status;
        });
        // Reported after update has released the lock, so a slow listener does not hold up other
        // threads using the map.
        if (changed[0]) {
            reportStatus(key, status);
        }
    }

    /**
     * The entry's status, NONE when there is no entry.
     */
    public synchronized CacheItem.Status getStatus(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Records whether the entry's downloaded file is present.
     */
    public void setFlag(String key, boolean saved) {
        update(key, item -> item.saved = saved);
    }

    public void setPath(String key, String path) {
        // null is stored as "", so contains and getName can always call length() on the path.
        update(key, item -> item.path = path != null ? path : "");
    }

    /**
     * The entry's local file path, "" when there is no entry or no file.
     */
    public synchronized String getPath(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.path : "";
    }

    /**
     * Records the playback position of the entry's track.
     */
    public void setPosition(String key, int position) {
        update(key, item -> item.position = position);
    }

    /**
     * True when there is an entry with a local file path.
     */
    public synchronized boolean contains(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // An entry made only by setSize or setPosition has an empty path and counts as absent
        // here.
        return item != null && item.path.length() > 0;
    }

    /**
     * True when there is an entry for the key, whatever it holds.
     */
    public synchronized boolean isSaved(String key) {
        return key != null && items.get(key) != null;
    }

    /**
     * A copy of the entry, CacheItem.empty() when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // Handing out a copy keeps callers from changing an entry outside the lock.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The last path segment of the entry's file, "" when there is none.
     */
    public synchronized String getName(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        if (item == null || item.path.length() == 0) {
            return "";
        }
        // For example, a path ending in "/audio/ab12.mp3" gives "ab12.mp3".
        return new File(item.path).getName();
    }

    /**
     * Adds the entries of other that this map lacks. For a key in both maps this map's record
     * is kept, unless it has no file and the other map's record has one.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Merging a map into itself does nothing.
        if (other == null || other == this) {
            return;
        }
        // Copied under the other map's lock only, so two maps merging into each other at once
        // cannot deadlock.
        final List<CacheItem> theirs = other.snapshot();
        final List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : theirs) {
                final CacheItem mine = items.get(item.fromUri);
                // hasFile needs both saved and a non-empty path. If this map's record has saved
                // false and the other's has saved true with a path, the other's copy replaces it.
                if (mine == null || (!hasFile(mine) && hasFile(item))) {
                    // The inserted record is the snapshot copy, not the other map's object, and
                    // put moves the key to the most recent end.
                    items.put(item.fromUri, item);
                }
            }
            // Trimming runs once, after all inserts. With maxSize 3, this map holding A and B, and
            // C and D merged in, A is dropped.
            trim(dropped);
        }
        // As in update, files are deleted outside the lock.
        deleteFiles(dropped);
    }

    /**
     * Writes the entries to the app's private file fileName as JSON, least recently used
     * first. Between entries cancelFlag is checked; once it is raised the save stops and the
     * file is left as it was.
     */
    public void save(Context context, String fileName, Startable cancelFlag) throws IOException {
        // Working on copies lets the JSON be built without holding the lock.
        final List<CacheItem> entries = snapshot();
        final JSONArray array = new JSONArray();
        try {
            for (CacheItem item : entries) {
                if (cancelFlag != null && cancelFlag.isRunning()) {
                    return;
                }
                final JSONObject entry = new JSONObject();
                entry.put("key", item.fromUri);
                entry.put("path", item.path);
                entry.put("size", item.size);
                entry.put("position", item.position);
                entry.put("saved", item.saved);
                // Stored by enum name, which load turns back into a status with valueOf.
                entry.put("status", item.status.name());
                array.put(entry);
            }
            final JSONObject root = new JSONObject();
            root.put("version", FILE_FORMAT_VERSION);
            root.put("items", array);
            // This is the last check; once the file is opened the write runs to the end.
            if (cancelFlag != null && cancelFlag.isRunning()) {
                return;
            }
            final byte[] bytes = root.toString().getBytes("UTF-8");
            // MODE_PRIVATE replaces any earlier contents, and the bytes go out in one write.
            try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(bytes);
            }
        } catch (JSONException e) {
            // A JSON failure reaches callers as an IOException, the only checked exception save
            // declares.
            throw new IOException("Unable to write the cache file " + fileName, e);
        }
    }

    /**
     * Reads the entries saved in the app's private file fileName into this map; an entry with
     * a key already present replaces it. Between entries cancelFlag is checked; once it is
     * raised the load stops, keeping the entries read so far.
     *
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException                   when it cannot be read or is not a cache file
     */
    public void load(Context context, String fileName, Startable cancelFlag) throws IOException {
        final String text;
        // openFileInput throws FileNotFoundException for a missing file, which AudioCacheLoader
        // reports apart from other errors.
        try (FileInputStream in = context.openFileInput(fileName)) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // The whole file is read into memory first, because JSONObject parses from the
            // complete text.
            text = bytes.toString("UTF-8");
        }
        final JSONArray array;
        try {
            // Text that is not JSON, or a root without an "items" array, is reported as not a
            // cache file.
            array = new JSONObject(text).getJSONArray("items");
        } catch (JSONException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        }
        final List<CacheItem> dropped = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                if (cancelFlag != null && cancelFlag.isRunning()) {
                    break;
                }
                final JSONObject entry = array.optJSONObject(i);
                if (entry == null) {
                    // Elements that are not objects and entries without a key are skipped, so one
                    // damaged entry does not stop the load.
                    continue;
                }
                final String key = entry.optString("key", "");
                if (key.length() == 0) {
                    continue;
                }
                final CacheItem item = new CacheItem();
                item.fromUri = key;
                item.path = entry.optString("path", "");
                item.size = entry.optInt("size", 0);
                item.position = entry.optInt("position", 0);
                item.saved = entry.optBoolean("saved", false);
                // A missing or unknown status name becomes NONE.
                item.status = statusOf(entry.optString("status", ""));
                synchronized (this) {
                    // Removed first so the entry takes its place in the saved order.
                    items.remove(key);
                    items.put(key, item);
                    // Trimming inside the loop keeps the map within maxSize as it grows. With
                    // maxSize 2 and three saved entries, the first one read is dropped when the
                    // third goes in.
                    trim(dropped);
                }
            }
        } finally {
            // In a finally block, so the files of dropped entries are deleted however the loop
            // ends.
            deleteFiles(dropped);
        }
    }

    /**
     * Copies of all entries, least recently used first.
     */
    private synchronized List<CacheItem> snapshot() {
        final List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**
     * A change to one entry.
     */
    private interface Change {

        void apply(CacheItem item);
    }

    /**
     * Applies the change to the entry, created when missing, then deletes the files of the
     * entries its creation pushed out. A null or empty key changes nothing.
     */
    private void update(String key, Change change) {
        if (key == null || key.length() == 0) {
            return;
        }
        final List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            // obtain may create and trim under the same lock as the change, so no other thread
            // sees a half-made entry.
            change.apply(obtain(key, dropped));
        }
        deleteFiles(dropped);
    }

    /**
     * The entry for key, created when missing. A creation that takes the map beyond maxSize
     * moves the least recently used entries to dropped. Called with the lock held.
     */
    private CacheItem obtain(String key, List<CacheItem> dropped) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fromUri = key;
            // A new entry goes in at the most recent end, so trim removes older entries and never
            // the one just made.
            items.put(key, item);
            trim(dropped);
        }
        return item;
    }

    /**
     * Removes least recently used entries until the map fits maxSize. Called with the lock held.
     */
    private void trim(List<CacheItem> dropped) {
        if (maxSize <= 0) {
            return;
        }
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // With maxSize 2 holding A then B, adding C brings the size to 3. A, first in iteration,
        // is dropped and the loop stops at size 2.
        while (items.size() > maxSize && iterator.hasNext()) {
            dropped.add(iterator.next().getValue());
            iterator.remove();
        }
    }

    /**
     * Deletes the files of dropped entries and reports each file that existed.
     */
    private void deleteFiles(List<CacheItem> dropped) {
        for (CacheItem item : dropped) {
            // Entries with no path, or whose file is already gone, are dropped without a report.
            if (item.path.length() > 0) {
                final File file = new File(item.path);
                if (file.exists()) {
                    final boolean deleted = file.delete();
                    final DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(item.fromUri, item.path, deleted);
                    }
                }
            }
        }
    }

    private void reportStatus(String key, CacheItem.Status status) {
        final CacheCallbacks.CacheItemListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private static boolean hasFile(CacheItem item) {
        return item.saved && item.path.length() > 0;
    }

    private static CacheItem.Status statusOf(String name) {
        try {
            return CacheItem.Status.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.Status.NONE;
        }
    }

    /**
     * The extension of the URI's last path segment, query left out; "" when it has none.
     */
    private static String extensionOf(String uri) {
        final int query = uri.indexOf('?');
        final String path = query >= 0 ? uri.substring(0, query) : uri;
        final String segment = path.substring(path.lastIndexOf('/') + 1);
        final int dot = segment.lastIndexOf('.');
        return dot >= 0 ? segment.substring(dot + 1) : "";
    }

    private static String sha256(String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Each byte becomes two lowercase hex digits, high nibble first, so the 32-byte
                // digest gives 64 characters.
                hex.append(Character.forDigit((b >> 4) & 0xf, 16));
                hex.append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Both are guaranteed on every Java and Android platform.
            throw new IllegalStateException(e);
        }
    }
}
