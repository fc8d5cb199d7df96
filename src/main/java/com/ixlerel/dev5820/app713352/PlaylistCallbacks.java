/*
 * Runs one status lookup per task. execute hands the stream address to doInBackground, which
 * fetches the page with fetchStatusPage and parses it with parseStatusPage. The outcome reaches
 * onPostExecute in two parts: the returned result, and the errorCode field, which stays 0 on
 * success. uri and errorCode are written on the worker thread and read on the main thread, hence
 * volatile.
 */
package com.ixlerel.dev5820.app713352;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Looks up the status of a live stream on its SHOUTcast (v1) server. For a stream at
 * http://host:port/anything the status page is http://host:port/7.html, whose body reads
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may itself hold commas).
 *
 * The listener hears on the main thread, and not at all once the task is cancelled. On success it
 * gets onResult with the status. When the page cannot be fetched it gets onError(uri, -1), and when
 * the page is not a status page onError(uri, -3); in both cases then onResult with
 * PlaylistResult.empty(), so that the item can be shown without a status. The uri handed to
 * onError is the stream address the task was given.
 */
public class PlaylistCallbacks extends AsyncTask<String, Void, PlaylistResult> implements Cancelable {

    /**
     * Receives the result of a PlaylistCallbacks task.
     */
    public interface PlaylistListener {

        /**
         * The stream's status, or PlaylistResult.empty() after an error. Never null.
         */
        void onResult(PlaylistResult result);

        /**
         * Called before onResult when there is no status: errorCode is -1 when the status page
         * could not be fetched, -3 when what came back was not a status page.
         */
        void onError(String uri, int errorCode);
    }

    /** The status page could not be fetched (HTTP error, no connection, bad address). */
    static final int ERROR_NO_PAGE = -1;
    /** The status page was fetched but does not hold the seven status fields. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final PlaylistListener listener;
    private volatile String uri;
    private volatile int errorCode;

    public PlaylistCallbacks(final PlaylistListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the first stream address given.
     */
    @Override
    protected PlaylistResult doInBackground(final String... uris) {
        // Only the first address counts; with none, uri is null, which fetchStatusPage answers
        // with null and so ERROR_NO_PAGE.
        uri = uris != null && uris.length > 0 ? uris[0] : null;
        final String page;
        try {
            page = fetchStatusPage(uri);
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_NO_PAGE;
            return PlaylistResult.empty();
        }
        if (page == null) {
            errorCode = ERROR_NO_PAGE;
            return PlaylistResult.empty();
        }
        final PlaylistResult result = parseStatusPage(page);
        if (result == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return PlaylistResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(final PlaylistResult result) {
        if (listener == null) {
            return;
        }
        // errorCode stays 0 after a success, and since an AsyncTask runs once it never holds a
        // value from an earlier run.
        if (errorCode != 0) {
            listener.onError(uri, errorCode);
        }
        listener.onResult(result != null ? result : PlaylistResult.empty());
    }

    /**
     * The body of the status page at the root of the stream's server, or null when the server
     * answers with anything but 200.
     */
    private static String fetchStatusPage(final String streamUri) throws IOException {
        if (streamUri == null || streamUri.length() == 0) {
            return null;
        }
        final URL stream = new URL(streamUri);
        final URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // A SHOUTcast v1 server sends the status page only to browsers; others get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            // Anything but 200, including other 2xx codes, counts as no page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // ISO-8859-1 maps every byte to one character, so decoding never fails whatever the
            // server sends.
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The status held in the page's body, or null when the body is not seven comma-separated
     * fields of which the first six are numbers.
     */
    static PlaylistResult parseStatusPage(final String page) {
        String body = page;
        // Tags are searched in a lower-cased copy so that <BODY> and <body> both match; the body
        // is cut from the original to keep the title's case.
        final String lower = page.toLowerCase(Locale.US);
        final int bodyTag = lower.indexOf("<body");
        if (bodyTag >= 0) {
            final int bodyStart = lower.indexOf('>', bodyTag);
            // "<body" without a closing '>' is an unfinished tag, so the page is rejected.
            if (bodyStart < 0) {
                return null;
            }
            int bodyEnd = lower.indexOf("</body>", bodyStart);
            if (bodyEnd < 0) {
                // A missing </body> takes everything after the opening tag.
                bodyEnd = page.length();
            }
            body = page.substring(bodyStart + 1, bodyEnd);
        }
        // The limit of 7 keeps commas inside the song title; e.g. "3,1,10,100,5,128,Song, Part 2"
        // gives seven fields, the last being "Song, Part 2".
        final String[] fields = body.trim().split(",", 7);
        // Fewer than six commas, as in an HTML error page, means this is not a status page.
        if (fields.length < 7) {
            return null;
        }
        final int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // Each field is trimmed, so "3, 1" parses, but a non-number such as an empty field
                // rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new PlaylistResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], unescape(fields[6].trim()));
    }

    /**
     * Undoes the HTML escapes a server may put in the song title.
     */
    private static String unescape(final String text) {
        // &amp; is replaced last so an escaped entity stays one level escaped: "&amp;lt;" becomes
        // "&lt;", not "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }
}
