/*
 * Holds a playlist's tracks and decides which track plays next. Tracks come from PlaylistExpander,
 * which turns resource or given arrays into AudioItem entries and fetches M3U files for remote
 * playlist entries; build then copies them into a new Playlist. next, previous and shuffle walk
 * the items through getOrder, which yields either the identity order or a cached shuffled order
 * that starts with the track that was current when it was made. PlaylistLoader writes the fields
 * and items to JSON and reads them back, restoring the current index only after the items exist,
 * so that it passes the range check.
 */
package com.ixlerel.dev5820.app713352;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle order and a repeat mode. The source
 * arrays it was built from are kept with it, so a saved playlist can be expanded again.
 */
public final class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the player moves to another track: MANUAL for the user's skip, AUTOMATIC at the end of a
     * track.
     */
    public enum Trigger {
        MANUAL,
        AUTOMATIC
    }

    public enum UpdateMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * The folder under assets that holds the bundled tracks.
     */
    static final String AUDIO_FOLDER = "audio";

    public String id;
    public String title;
    public String description;
    public String publisher;
    public String author;
    public String category;
    public String artwork;
    /**
     * A loaded playlist gets null here, not AUDIO_FOLDER, when the saved one had none.
     */
    public String audioFolder = AUDIO_FOLDER;
    /**
     * The source arrays are held by reference from the expander. A remote playlist entry may stand
     * for many items, so their length need not match size().
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * The player's state for this playlist's current track; the list's play marker follows it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * The playable tracks, filled only by PlaylistExpander.build and PlaylistLoader.fromJson;
     * currentIndex and order hold indexes into this list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order, as item indexes; used while shuffleMode is SHUFFLE.
     */
    private int[] order;
    /**
     * Set only to -1, to an index taken from the play order, or to one that setCurrentIndex has
     * checked.
     */
    private int currentIndex = -1;

    /**
     * True when any entry is a remote playlist file, which only the playlist manager can turn
     * into tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Only the first min(types, files) entries are checked; e.g. 3 types and 2 files looks at
        // entries 0 and 1. A PLAYLIST entry with an empty address does not count.
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesResId);
        final String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks state shared between playlists; a playlist keeps none, so there is nothing to fix.
     */
    public static void validate() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing, so getCurrentItem is
        // null while nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 while no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves the current track unchanged.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test means no index matches while no track is current, not even -1 itself.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // AudioItem.areSame decides the match, so this can find a different object standing
            // for the same track; the first match wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. With no current track the first one becomes current.
     * At the end of a track (AUTOMATIC) ONE_TRACK keeps the track, and the end of the list wraps
     * only with ALL_TRACKS; a MANUAL skip always moves on and wraps. Returns false when there is
     * no next track, leaving the current one as it is.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Taken before the -1 check so that, while shuffling, the first track comes from the
        // shuffled order rather than item 0.
        final int[] playOrder = getOrder();
        if (currentIndex == -1) {
            currentIndex = playOrder[0];
            return true;
        }
        // Checked before advancing, so ONE_TRACK repeats even the last track; e.g. on the last of
        // 3 tracks an AUTOMATIC call returns true with index 2 unchanged.
        if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // This is the position in play order, not the item index; with order {2,0,1} and current 0
        // the position is 1, so the next track is item 1.
        final int position = positionOf(playOrder, currentIndex);
        if (position + 1 < playOrder.length) {
            currentIndex = playOrder[position + 1];
            return true;
        }
        // At the last position, e.g. 3 tracks in sequence with current 2, MANUAL or ALL_TRACKS
        // goes to 0, while OFF at the end of a track returns false and stays on 2.
        if (trigger == Trigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order. Before the first track it wraps to the last one
     * only with ALL_TRACKS; otherwise the first track stays current. Returns false for an empty
     * list.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int[] playOrder = getOrder();
        // With no current track the position is -1, which falls to the last branch and makes the
        // first track in play order current.
        final int position = positionOf(playOrder, currentIndex);
        if (position > 0) {
            currentIndex = playOrder[position - 1];
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playOrder[playOrder.length - 1];
        } else {
            // Also reached at position 0 with OFF or ONE_TRACK, where the first track simply stays
            // current, so previous never returns false for a non-empty list.
            currentIndex = playOrder[0];
        }
        return true;
    }

    /**
     * Builds a new random play order that starts with the current track.
     */
    public void shuffle() {
        // The current track is left out here and put first after shuffling, so turning shuffle on
        // never jumps away from what is playing.
        final List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes);
        // With no current track (-1) the loop excluded nothing, so all indexes are shuffled and
        // none is forced first.
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        // The result is a permutation of 0..size()-1; e.g. 4 items with current 2 might give
        // {2,3,0,1}.
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /**
     * True when both playlists would play their tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // Two SEQUENTIAL lists of equal size always match, since each gets 0..n-1; the call may
        // itself build a shuffled order for either list.
        return other != null && Arrays.equals(getOrder(), other.getOrder());
    }

    /**
     * The same playlist, maybe in another version: equal ids.
     */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals makes two null ids equal, so two playlists without ids count as the
        // same one.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * The same playlist with the same tracks in the same places and the same current track, so
     * nothing needs to be carried over from one to the other.
     */
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // Cheap checks come first: id, size and current index must match before items are compared
        // one by one. Shuffle mode, repeat mode and the play order are not part of the comparison.
        if (!isSamePlaylist(other) || other.items.size() != items.size()
                || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The play order: the shuffled one while shuffling, the list order otherwise.
     */
    private int[] getOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing or stale order is rebuilt, starting with the current track. This happens
            // after a load, since order is not saved, and whenever the item count has changed.
            if (order == null || order.length != items.size()) {
                shuffle();
            }
            // The field itself is returned, so callers see the same array until the next shuffle.
            return order;
        }
        // Built fresh on each call, so the sequential order always matches the current size.
        final int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * Linear search; returns -1 when the index is absent, as with currentIndex -1.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist from the track arrays. Remote playlist entries are fetched and replaced by
     * their tracks; one that cannot be fetched is left out. The screen builds lists without such
     * entries itself; expanding them is the playlist manager's work on its worker thread.
     */
    public static final class PlaylistExpander {

        private enum ExpanderState {
            PENDING,
            EXPANDING,
            DONE,
            CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public String publisher;
        public String author;
        public String category;
        public String artwork;
        /**
         * Unlike the other fields, ownerClassName and updateMode are not copied into the Playlist
         * by build.
         */
        public String ownerClassName;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * Volatile, so a cancel from another thread is seen by the loop in expand and the check in
         * its first line.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * build copies this list into the new Playlist, so later expand calls do not add to
         * playlists already built. A second expand call adds to the tracks already here, while the
         * source arrays are replaced by the latest ones.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The playlist is titled with the app's label.
         */
        public PlaylistExpander(Context context) {
            // loadLabel returns a CharSequence, hence toString; the id stays null.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int typesResId) {
            final Resources res = context.getResources();
            // All four arrays must exist, or getStringArray throws Resources.NotFoundException
            // before anything is expanded.
            return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry; a missing title or description is empty. The arrays are kept
         * as the playlist's source.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            // A cancelled expander stays cancelled and keeps whatever it already gathered.
            if (state == ExpanderState.CANCELLED) {
                return this;
            }
            state = ExpanderState.EXPANDING;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            // Cancelling stops the loop before the next entry; an entry that is being fetched is
            // finished first.
            for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                final String title = entry(titles, i);
                final String description = entry(descriptions, i);
                final AudioItem.Type type = AudioItem.Type.fromString(entry(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        // The remote list's tracks take this entry's place, each carrying this
                        // entry's description; the entry's own title is not used.
                        items.addAll(fetchPlaylist(files[i], description));
                    } catch (IOException e) {
                        // Any IOException, including MalformedURLException for a bad address,
                        // drops just this entry, and the loop goes on with the next one.
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(title, description, files[i], type));
                }
            }
            // A cancel during the loop keeps CANCELLED instead of DONE, so isCancelled stays true.
            if (state != ExpanderState.CANCELLED) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.publisher = publisher;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            // The source arrays are shared by reference, not copied.
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isExpanding() {
            return state == ExpanderState.EXPANDING;
        }

        private static String entry(String[] array, int index) {
            // Covers a null array, a short array and a null slot; e.g. titles of length 1 give ""
            // for index 2.
            return array != null && index < array.length && array[index] != null ? array[index] : "";
        }

        /**
         * Reads an M3U playlist: each address line is a remote track, titled by the #EXTINF line
         * before it. Relative addresses are resolved against the playlist's own.
         */
        private static List<AudioItem> fetchPlaylist(String address, String description)
                throws IOException {
            final URL url = new URL(address);
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten-second limits on connecting and on each read keep a silent server from holding
            // up expand indefinitely.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            final List<AudioItem> tracks = new ArrayList<>();
            try {
                // Any 2xx status passes; e.g. 404 divides to 4 and throws, dropping the entry.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                // The title waits for the next address line and is reset after each track, so one
                // #EXTINF names only one track.
                String title = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        final int comma = line.indexOf(',');
                        // E.g. "#EXTINF:215,Artist - Song" gives "Artist - Song"; a line without a
                        // comma gives an empty title.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(title, description, new URL(url, line).toString(),
                                AudioItem.Type.REMOTE));
                        title = "";
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }
    }

    /**
     * Saves a playlist to a private JSON file with a timestamp, and loads it back.
     */
    public static final class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * Package-visible and volatile so another thread can set CANCELLED; load and save check it
         * between steps.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Set by the constructor for save or by a successful load; it stays null when the
         * no-argument constructor is used and no load has succeeded.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, and a file that is not a
         * saved playlist fails with an IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads the app's private files, the same place where save writes with
            // openFileOutput.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked once per 8 KB chunk, so a cancelled load stops reading
                // early and returns without parsing.
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp throws JSONException, so the file counts as
                // not a saved playlist.
                timestamp = json.getLong("timestamp");
                // fromJson's enum valueOf calls throw IllegalArgumentException for an unknown mode
                // or type name, which passes through as is rather than as an IOException.
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, e);
            }
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.LOADED;
            }
        }

        /**
         * The loaded playlist.
         */
        public Playlist build(Context context) {
            // Returns the loaded or given playlist itself, not a copy; the context is not used.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            timestamp = System.currentTimeMillis();
            final byte[] data;
            try {
                // The JSON is built before the file is opened, so a serialization failure leaves
                // any existing file untouched.
                data = toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // A cancel during serialization skips the write and leaves the state CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(data);
            }
            state = LoaderState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            final JSONObject json = new JSONObject();
            // org.json drops a key whose value is null, so null fields and arrays are absent from
            // the file and read back as null by optString and optJSONArray.
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("publisher", playlist.publisher);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("artwork", playlist.artwork);
            json.put("audioFolder", playlist.audioFolder);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // Stored as is, -1 included; fromJson restores it only after the items exist.
            json.put("currentIndex", playlist.currentIndex);
            json.put("files", toArray(playlist.files));
            json.put("titles", toArray(playlist.titles));
            json.put("descriptions", toArray(playlist.descriptions));
            json.put("trackTypes", toArray(playlist.trackTypes));
            final JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                final JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("type", item.type.name());
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.publisher = json.optString("publisher", null);
            playlist.author = json.optString("author", null);
            playlist.category = json.optString("category", null);
            playlist.artwork = json.optString("artwork", null);
            playlist.audioFolder = json.optString("audioFolder", null);
            // getString, unlike optString, throws JSONException when the key is missing, so a file
            // without the modes fails to load.
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.files = fromArray(json.optJSONArray("files"));
            playlist.titles = fromArray(json.optJSONArray("titles"));
            playlist.descriptions = fromArray(json.optJSONArray("descriptions"));
            playlist.trackTypes = fromArray(json.optJSONArray("trackTypes"));
            // items is required; a file without it is not a saved playlist.
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject entry = items.getJSONObject(i);
                final AudioItem item = new AudioItem(entry.optString("title", null),
                        entry.optString("description", null), entry.optString("uri", null),
                        AudioItem.Type.valueOf(entry.getString("type")));
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }
            // Done after the items are added, since setCurrentIndex ignores indexes outside the
            // list; a saved index that is out of range leaves no current track.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        private static JSONArray toArray(String[] values) {
            // Null stays null, so the put that follows drops the key.
            return values != null ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] fromArray(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            final String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }
}
