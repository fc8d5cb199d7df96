/*
 * Fetches a track over HTTP on AsyncTask's background thread and parses only its leading ID3v2
 * tag, then hands the result to the callbacks on the main thread. readTag reads the 10-byte header
 * and the whole tag body, walks the frames, and decodes text frames through text and terminator,
 * using syncsafe for sizes. Every IO or runtime failure becomes TrackInfoResult.empty(), so the
 * callback never gets null.
 */
package com.ixlerel.dev5820.app713352;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads the ID3 tag of a track from its address; only the tag at the start of the file is read.
 * The result goes to the callbacks on the main thread, and not at all once the task is
 * cancelled. A failed fetch, or a file without a tag, gives TrackInfoResult.empty().
 */
public class TrackInfoTask extends AsyncTask<String, Void, TrackInfoResult> implements Cancelable {

    /**
     * Receives the result of a TrackInfoTask or an AssetDescriptorTask.
     */
    public interface TrackInfoCallbacks {

        /**
         * Called on the main thread with the tag that was read, or with TrackInfoResult.empty().
         */
        void onTrackInfoAvailable(TrackInfoResult result);
    }

    /**
     * Invoked only from onPostExecute, which AsyncTask skips after cancel; this is why a cancelled
     * task reports nothing.
     */
    private final TrackInfoCallbacks callbacks;

    public TrackInfoTask(final TrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected TrackInfoResult doInBackground(final String... uris) {
        try {
            // Only the first address is used. A call with no address, or a non-HTTP address that
            // fails the cast, throws a RuntimeException that is caught below and turned into
            // empty().
            final HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // getInputStream throws for an HTTP error status, which also ends as empty().
            try (InputStream in = connection.getInputStream()) {
                return readTag(in);
            } finally {
                // Only the tag bytes are read, so disconnecting here abandons the rest of the
                // download.
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            return TrackInfoResult.empty();
        }
    }

    @Override
    protected void onPostExecute(final TrackInfoResult result) {
        callbacks.onTrackInfoAvailable(result);
    }

    /**
     * Reads an ID3v2.3 or ID3v2.4 tag from the start of the stream: TIT2 gives the title, TPE1
     * the artist, TALB the album, TYER (or the year of TDRC) the year and COMM the description;
     * a missing frame gives "". A stream that does not start with such a tag, or a tag with none
     * of these frames, gives TrackInfoResult.empty().
     */
    static TrackInfoResult readTag(final InputStream in) throws IOException {
        final DataInputStream data = new DataInputStream(in);
        final byte[] header = new byte[10];
        final byte[] tag;
        try {
            data.readFully(header);
            // Byte 3 is the major version; only 3 and 4 are accepted.
            if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (header[3] != 3 && header[3] != 4)) {
                return TrackInfoResult.empty();
            }
            // Bytes 6 to 9 hold the tag size, excluding this header: 00 00 02 01 gives 2·128 + 1 =
            // 257 bytes to read.
            tag = new byte[syncsafe(header, 6)];
            data.readFully(tag);
        } catch (EOFException e) {
            return TrackInfoResult.empty();
        }
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String description = "";
        int position = 0;
        // Frames follow one another until the padding (zero bytes) or the end of the tag
        while (position + 10 <= tag.length && tag[position] != 0) {
            // Frame ids are ASCII letters and digits, so ISO-8859-1 decodes them one byte per
            // character.
            final String id = new String(tag, position, 4, StandardCharsets.ISO_8859_1);
            // Frame sizes are syncsafe in v2.4 and plain in v2.3
            final int size = header[3] == 4 ? syncsafe(tag, position + 4)
                    : (tag[position + 4] & 0xFF) << 24 | (tag[position + 5] & 0xFF) << 16
                    | (tag[position + 6] & 0xFF) << 8 | (tag[position + 7] & 0xFF);
            // Frame data follows the 10-byte frame header (id, size, two flag bytes). The size
            // bytes 00 00 01 00 mean 256 in v2.3 but 128 as syncsafe in v2.4.
            final int start = position + 10;
            // A zero or overlong size stops the walk and keeps the frames read so far, instead of
            // reading past the tag.
            if (size <= 0 || start + size > tag.length) {
                break;
            }
            // A later frame with the same id overwrites the value from an earlier one.
            if ("TIT2".equals(id)) {
                title = text(tag, start, size, false);
            } else if ("TPE1".equals(id)) {
                artist = text(tag, start, size, false);
            } else if ("TALB".equals(id)) {
                album = text(tag, start, size, false);
            } else if ("TYER".equals(id)) {
                year = text(tag, start, size, false);
            } else if ("TDRC".equals(id)) {
                // A timestamp such as 2020-05-01: its first four characters are the year
                year = text(tag, start, size, false);
                // Math.min guards a value shorter than four characters; an empty frame gives "".
                year = year.substring(0, Math.min(4, year.length()));
            } else if ("COMM".equals(id)) {
                description = text(tag, start, size, true);
            }
            // Frames with other ids are skipped by their size.
            position = start + size;
        }
        // The concatenation is empty only when all five fields are empty.
        if ((title + artist + album + year + description).length() == 0) {
            return TrackInfoResult.empty();
        }
        return new TrackInfoResult(title, artist, album, year, description);
    }

    /**
     * A frame's text: an encoding byte (0 ISO-8859-1, 1 UTF-16 with byte order mark, 2 UTF-16BE,
     * 3 UTF-8), then the text. A comment puts three bytes of language and a short description,
     * ended by a zero, before its text.
     */
    private static String text(final byte[] tag, final int start, final int size, final boolean comment) {
        final int encoding = tag[start];
        // Wide text ends in two zero bytes and is scanned two bytes at a time by terminator.
        final boolean wide = encoding == 1 || encoding == 2;
        // Any encoding byte other than 1, 2 or 3 falls back to ISO-8859-1.
        final Charset charset = encoding == 1 ? StandardCharsets.UTF_16 : encoding == 2
                ? StandardCharsets.UTF_16BE : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        final int end = start + size;
        int from = start + 1;
        if (comment) {
            // from + 3 skips the language code. The short description runs to its terminator, and
            // the text starts after that terminator's 1 or 2 bytes, clamped to end when none is
            // found. Example: 00 'e' 'n' 'g' 'x' 00 'h' 'i' gives "hi".
            from = Math.min(end, terminator(tag, from + 3, end, wide) + (wide ? 2 : 1));
        }
        // The UTF_16 decoder reads a byte order mark at the text's start to pick the byte order.
        return new String(tag, from, terminator(tag, from, end, wide) - from, charset);
    }

    /**
     * Where the text that starts at from ends: its zero terminator (two zero bytes for UTF-16),
     * or end.
     */
    private static int terminator(final byte[] tag, final int from, final int end, final boolean wide) {
        // For UTF-16 only offsets an even distance from from are tested, so a zero byte inside a
        // character is not taken as the end.
        for (int i = from; i < end; i += wide ? 2 : 1) {
            // A lone zero as the last byte of a wide range, with no second byte, does not count as
            // a terminator.
            if (tag[i] == 0 && (!wide || (i + 1 < end && tag[i + 1] == 0))) {
                return i;
            }
        }
        return end;
    }

    /**
     * Four bytes of seven bits each.
     */
    private static int syncsafe(final byte[] bytes, final int offset) {
        // Each byte's top bit is dropped: 00 00 01 7F gives 1·128 + 127 = 255.
        return (bytes[offset] & 0x7F) << 21 | (bytes[offset + 1] & 0x7F) << 14
                | (bytes[offset + 2] & 0x7F) << 7 | (bytes[offset + 3] & 0x7F);
    }
}
