package com.ixlerel.dev5820.app713352;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Reads the ID3 tag of a track from its address. Only the bytes of the tag at the start of the
 * file are read; the connection is closed before the audio. The result goes to the callbacks on
 * the main thread, and not at all once the task is cancelled. A failed fetch, or a file without a
 * readable tag, gives TrackInfoResult.empty().
 *
 * The tag parser, readTag(), is shared with AssetDescriptorTask.
 */
public class TrackInfoTask extends AsyncTask<String, Void, TrackInfoResult> implements Cancelable {

    /**
     * Receives the result of a TrackInfoTask or an AssetDescriptorTask.
     */
    public interface TrackInfoCallbacks {

        /**
         * Called on the main thread with the tag that was read, or with TrackInfoResult.empty()
         * when there was none. Not called for a cancelled task.
         */
        void onTrackInfoAvailable(TrackInfoResult result);
    }

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * Frames longer than this (pictures, lyrics) are skipped without being kept in memory. No
     * text frame that is read here comes near it.
     */
    private static final int MAX_TEXT_FRAME_SIZE = 64 * 1024;

    private final TrackInfoCallbacks callbacks;

    public TrackInfoTask(final TrackInfoCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Fetches the first address given. Any answer but 200 or 206 from an HTTP server, and any
     * failure to connect or read, gives TrackInfoResult.empty().
     */
    @Override
    protected TrackInfoResult doInBackground(final String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null || uris[0].length() == 0) {
            return TrackInfoResult.empty();
        }
        URLConnection connection = null;
        try {
            connection = new URL(uris[0]).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // The tag must arrive as the file's own bytes
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (connection instanceof HttpURLConnection) {
                final int code = ((HttpURLConnection) connection).getResponseCode();
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                    return TrackInfoResult.empty();
                }
            }
            final InputStream in = connection.getInputStream();
            try {
                return readTag(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            return TrackInfoResult.empty();
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackInfoResult result) {
        if (callbacks != null) {
            callbacks.onTrackInfoAvailable(result != null ? result : TrackInfoResult.empty());
        }
    }

    /**
     * Reads an ID3v2.3 or ID3v2.4 tag from the start of the stream, and no byte after the tag.
     * TIT2 gives the title, TPE1 the artist, TALB the album, TYER (or the
     * year of TDRC) the year and COMM the description; a frame that is missing gives "". A stream
     * that does not start with such a tag, a tag that cannot be read, or one that holds none of
     * these frames gives TrackInfoResult.empty(). Reading stops at the padding or at the end of
     * the tag. Compressed and encrypted frames are skipped.
     *
     * @throws IOException when the stream itself fails
     */
    static TrackInfoResult readTag(final InputStream in) throws IOException {
        final byte[] header = new byte[10];
        if (!readFully(in, header)
                || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
            return TrackInfoResult.empty();
        }
        final int major = header[3] & 0xFF;
        final int flags = header[5] & 0xFF;
        final int tagSize = syncsafe(header, 6);
        if ((major != 3 && major != 4) || (header[4] & 0xFF) == 0xFF || tagSize < 0) {
            return TrackInfoResult.empty();
        }
        final boolean unsynchronised = (flags & 0x80) != 0;
        // Buffered above the limit, so that nothing past the tag is read
        InputStream tag = new BufferedInputStream(new LimitedInputStream(in, tagSize));
        if (major == 3 && unsynchronised) {
            // In v2.3 the whole tag, frame headers included, is unsynchronised
            tag = new UnsyncInputStream(tag);
        }
        if ((flags & 0x40) != 0) {
            // Extended header: its size excludes the size field in v2.3, includes it in v2.4
            final byte[] sizeField = new byte[4];
            if (!readFully(tag, sizeField)) {
                return TrackInfoResult.empty();
            }
            final int extendedSize = major == 3 ? int32(sizeField, 0) : syncsafe(sizeField, 0) - 4;
            if (extendedSize < 0 || !skipFully(tag, extendedSize)) {
                return TrackInfoResult.empty();
            }
        }

        String title = null;
        String artist = null;
        String album = null;
        String year = null;
        String description = null;
        // A comment with a short description (such as a player's own data) gives way to a plain one
        boolean describedComment = false;
        final byte[] frameHeader = new byte[10];
        while (readFully(tag, frameHeader)) {
            if (frameHeader[0] == 0) {
                // Padding
                break;
            }
            final String id = new String(frameHeader, 0, 4, StandardCharsets.ISO_8859_1);
            if (!isFrameId(id)) {
                break;
            }
            final int size = major == 4 ? syncsafe(frameHeader, 4) : int32(frameHeader, 4);
            if (size < 0) {
                break;
            }
            final boolean wanted = "TIT2".equals(id) || "TPE1".equals(id) || "TALB".equals(id)
                    || "TYER".equals(id) || "TDRC".equals(id) || "COMM".equals(id);
            if (!wanted || size > MAX_TEXT_FRAME_SIZE) {
                if (!skipFully(tag, size)) {
                    break;
                }
                continue;
            }
            final byte[] body = new byte[size];
            if (!readFully(tag, body)) {
                break;
            }
            final byte[] data = frameData(body, major, frameHeader[9] & 0xFF, unsynchronised);
            if (data == null || data.length == 0) {
                continue;
            }
            final int encoding = data[0] & 0xFF;
            if (encoding > 3) {
                continue;
            }
            if ("COMM".equals(id)) {
                // Encoding, three bytes of language, short description, then the text
                if (data.length < 4) {
                    continue;
                }
                final int descriptionEnd = findTerminator(data, 4, encoding);
                final String shortDescription = decode(data, 4, descriptionEnd, encoding);
                final int textStart = Math.min(data.length,
                        descriptionEnd + (isWide(encoding) ? 2 : 1));
                final String text = decode(data, textStart,
                        findTerminator(data, textStart, encoding), encoding);
                if (description == null || (describedComment && shortDescription.length() == 0)) {
                    description = text;
                    describedComment = shortDescription.length() > 0;
                }
                continue;
            }
            final String text = decode(data, 1, findTerminator(data, 1, encoding), encoding);
            if ("TIT2".equals(id)) {
                title = title == null ? text : title;
            } else if ("TPE1".equals(id)) {
                artist = artist == null ? text : artist;
            } else if ("TALB".equals(id)) {
                album = album == null ? text : album;
            } else if ("TYER".equals(id)) {
                year = year == null ? text : year;
            } else if (year == null) {
                // TDRC is a timestamp such as 2020-05-01; its first four characters are the year
                year = text.length() > 4 ? text.substring(0, 4) : text;
            }
        }
        if (isEmpty(title) && isEmpty(artist) && isEmpty(album) && isEmpty(year)
                && isEmpty(description)) {
            return TrackInfoResult.empty();
        }
        return new TrackInfoResult(title, artist, album, year, description);
    }

    private static boolean isEmpty(final String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A frame id is four characters, each A-Z or 0-9.
     */
    private static boolean isFrameId(final String id) {
        for (int i = 0; i < id.length(); i++) {
            final char c = id.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The frame's content without the bytes its format flags add, or null for a compressed or
     * encrypted frame.
     */
    private static byte[] frameData(final byte[] body, final int major, final int formatFlags,
            final boolean tagUnsynchronised) {
        int offset = 0;
        if (major == 3) {
            if ((formatFlags & 0xC0) != 0) {
                return null;
            }
            if ((formatFlags & 0x20) != 0) {
                // Group id
                offset++;
            }
        } else {
            if ((formatFlags & 0x0C) != 0) {
                return null;
            }
            if ((formatFlags & 0x40) != 0) {
                // Group id
                offset++;
            }
            if ((formatFlags & 0x01) != 0) {
                // Data length indicator
                offset += 4;
            }
        }
        if (offset > body.length) {
            return null;
        }
        final byte[] data = Arrays.copyOfRange(body, offset, body.length);
        if (major == 4 && ((formatFlags & 0x02) != 0 || tagUnsynchronised)) {
            return resynchronise(data);
        }
        return data;
    }

    /**
     * Drops the 0x00 written after every 0xFF by unsynchronisation.
     */
    private static byte[] resynchronise(final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            out.write(data[i]);
            if ((data[i] & 0xFF) == 0xFF && i + 1 < data.length && data[i + 1] == 0) {
                i++;
            }
        }
        return out.toByteArray();
    }

    private static boolean isWide(final int encoding) {
        return encoding == 1 || encoding == 2;
    }

    /**
     * Index of the string terminator at or after from (one zero byte, or two at an even distance
     * for UTF-16), or data.length when there is none.
     */
    private static int findTerminator(final byte[] data, final int from, final int encoding) {
        if (isWide(encoding)) {
            for (int i = from; i + 1 < data.length; i += 2) {
                if (data[i] == 0 && data[i + 1] == 0) {
                    return i;
                }
            }
        } else {
            for (int i = from; i < data.length; i++) {
                if (data[i] == 0) {
                    return i;
                }
            }
        }
        return data.length;
    }

    /**
     * Decodes data[from, to) in the frame's text encoding: 0 ISO-8859-1, 1 UTF-16 with byte order
     * mark, 2 UTF-16BE, 3 UTF-8. Trailing NULs and a leading byte order mark are dropped.
     */
    private static String decode(final byte[] data, final int from, final int to, final int encoding) {
        if (from >= to) {
            return "";
        }
        final Charset charset;
        if (encoding == 1) {
            charset = StandardCharsets.UTF_16;
        } else if (encoding == 2) {
            charset = StandardCharsets.UTF_16BE;
        } else if (encoding == 3) {
            charset = StandardCharsets.UTF_8;
        } else {
            charset = StandardCharsets.ISO_8859_1;
        }
        String text = new String(data, from, to - from, charset);
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == '\u0000') {
            end--;
        }
        text = text.substring(0, end);
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        return text;
    }

    /**
     * Four bytes of seven bits each, or -1 when a byte has its top bit set.
     */
    private static int syncsafe(final byte[] b, final int offset) {
        int value = 0;
        for (int i = offset; i < offset + 4; i++) {
            if ((b[i] & 0x80) != 0) {
                return -1;
            }
            value = (value << 7) | b[i];
        }
        return value;
    }

    /**
     * A big-endian 32-bit size, or -1 when it does not fit an int.
     */
    private static int int32(final byte[] b, final int offset) {
        final long value = ((long) (b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16)
                | ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
        return value > Integer.MAX_VALUE ? -1 : (int) value;
    }

    /**
     * False when the stream ends before the buffer is full.
     */
    private static boolean readFully(final InputStream in, final byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            final int n = in.read(buffer, done, buffer.length - done);
            if (n < 0) {
                return false;
            }
            done += n;
        }
        return true;
    }

    /**
     * False when the stream ends first.
     */
    private static boolean skipFully(final InputStream in, final long count) throws IOException {
        long left = count;
        while (left > 0) {
            final long n = in.skip(left);
            if (n > 0) {
                left -= n;
            } else if (in.read() < 0) {
                return false;
            } else {
                left--;
            }
        }
        return true;
    }

    /**
     * Ends after the given number of bytes of the stream below, which it does not close.
     */
    private static final class LimitedInputStream extends FilterInputStream {

        private long remaining;

        LimitedInputStream(final InputStream in, final long limit) {
            super(in);
            remaining = limit;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            final int b = in.read();
            if (b >= 0) {
                remaining--;
            }
            return b;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            final int n = in.read(buffer, offset, (int) Math.min(length, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }

        @Override
        public long skip(final long count) throws IOException {
            final long n = in.skip(Math.min(count, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(in.available(), remaining);
        }

        @Override
        public void close() {
            // The stream below belongs to the caller
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

    /**
     * Undoes ID3v2.3 unsynchronisation: drops each 0x00 that follows a 0xFF.
     */
    private static final class UnsyncInputStream extends FilterInputStream {

        private int last = -1;

        UnsyncInputStream(final InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = in.read();
            if (last == 0xFF && b == 0) {
                b = in.read();
            }
            last = b;
            return b;
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            int done = 0;
            while (done < length) {
                final int b = read();
                if (b < 0) {
                    return done == 0 ? -1 : done;
                }
                buffer[offset + done++] = (byte) b;
            }
            return done;
        }

        @Override
        public long skip(final long count) throws IOException {
            long done = 0;
            while (done < count && read() >= 0) {
                done++;
            }
            return done;
        }

        @Override
        public int available() {
            return 0;
        }

        @Override
        public void close() {
            // The stream below belongs to the caller
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
