/*
 * Downloads one http or https address into a local file on the calling thread, writing the body
 * into a ".part" sibling and renaming it over the destination only after all of it has arrived.
 * download checks its arguments, makes the directory, sends a GET, rejects non-2xx statuses,
 * refused media types and short bodies, and reports progress through the caller's
 * DownloadCallback, which can also cancel. mediaTypeOf and contentLength normalise the two headers
 * it inspects, and a finally block disconnects and deletes the part file on every path except
 * success.
 */
package com.ixlerel.dev5820.app713352;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads one address to a local file over HTTP(S), on the calling thread.
 * The bytes go to a ".part" file next to the destination, which is renamed to the destination
 * only once the download is complete, so the destination never holds a partial file.
 */
public final class DownloadEngine {

    /**
     * A connect over 15 s or a read stalled over 30 s throws, and the finally block cleans up.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * 16 KiB per read; progress is reported in steps of the callback's buffer size, not of this
     * buffer.
     */
    private static final int COPY_BUFFER_SIZE = 16 * 1024;

    /**
     * Progress and cancellation hooks of a download.
     */
    public interface DownloadCallback {

        /**
         * How many bytes arrive between two onProgress calls.
         */
        int getBufferSize();

        /**
         * Reports the bytes received so far. Returning true cancels the download.
         */
        boolean onProgress(long progressBytes);

        /**
         * Reports the size announced by the server, or 0 when it announced none.
         */
        void setTotalBytes(long totalBytes);
    }

    private DownloadEngine() {
    }

    /**
     * Fetches fromUri into dst, creating dst's parent directories. A cancelled download
     * (onProgress returned true) returns normally and leaves no file behind; the caller tells
     * a cancel from a success by its own flag. Any failure throws IOException with a message
     * and leaves no partial file.
     *
     * @param acceptHeader          value of the Accept request header, none when null or empty
     * @param unacceptableMimeTypes media types (for example "text/html") refused as an error
     */
    public static void download(String fromUri, File dst, String acceptHeader,
            Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        // Bad arguments fail before any network or file work.
        if (fromUri == null || fromUri.length() == 0 || dst == null) {
            throw new IOException("Nothing to download");
        }
        // getAbsoluteFile gives a relative destination a parent; an existing or creatable parent
        // lets the download go on.
        final File parent = dst.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create the directory " + parent.getPath());
        }
        final URLConnection urlConnection = new URL(fromUri).openConnection();
        // Schemes whose connections are not HTTP, such as file:, are refused here.
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Only http and https addresses can be downloaded: " + fromUri);
        }
        final HttpURLConnection connection = (HttpURLConnection) urlConnection;
        // The part file sits beside the destination, so the final rename stays in one directory.
        final File partFile = new File(dst.getPath() + ".part");
        // Becomes true only after the rename; whenever it is still false the finally block deletes
        // the part file.
        boolean complete = false;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; only 2xx answers continue, so a 404 throws "HTTP
            // 404" followed by the server's message when it has one.
            final int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                final String responseMessage = connection.getResponseMessage();
                throw new IOException("Download of " + fromUri + " failed: HTTP " + responseCode
                        + (responseMessage != null ? " " + responseMessage : ""));
            }
            // Both sides go through mediaTypeOf, so "Text/HTML; charset=utf-8" matches a refused
            // "text/html"; an answer without Content-Type is never refused.
            final String mediaType = mediaTypeOf(connection.getContentType());
            if (mediaType.length() > 0 && unacceptableMimeTypes != null) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mediaType.equals(mediaTypeOf(unacceptable))) {
                        throw new IOException("Download of " + fromUri
                                + " failed: unacceptable content type " + mediaType);
                    }
                }
            }
            final long totalBytes = contentLength(connection);
            if (callback != null) {
                // An unknown length of -1 reaches the callback as 0.
                callback.setTotalBytes(Math.max(totalBytes, 0));
            }

            long progressBytes = 0;
            // Bytes counted at the last report; a new report comes once at least getBufferSize
            // more bytes have arrived.
            long reportedBytes = 0;
            boolean cancelled = false;
            final byte[] buffer = new byte[COPY_BUFFER_SIZE];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (callback != null
                            && progressBytes - reportedBytes >= Math.max(callback.getBufferSize(), 1)) {
                        reportedBytes = progressBytes;
                        if (callback.onProgress(progressBytes)) {
                            cancelled = true;
                            break;
                        }
                    }
                }
            }
            // After the loop ends on its own, the callback gets one last report with the full
            // count even when less than its buffer size arrived since the previous one.
            if (!cancelled && callback != null) {
                // The final report; a cancel here still drops the file.
                cancelled = callback.onProgress(progressBytes);
            }
            if (cancelled) {
                // Returning with complete still false lets the finally block delete the part file,
                // and the caller sees no exception.
                return;
            }
            // Checked only when the server announced a length: 900 bytes against a Content-Length
            // of 1000 throws, while without a length whatever arrived is accepted.
            if (totalBytes > 0 && progressBytes < totalBytes) {
                throw new IOException("Download of " + fromUri + " is incomplete: "
                        + progressBytes + " of " + totalBytes + " bytes");
            }
            // rename replaces an existing destination; if it refuses, the old file is removed
            // first.
            if (!partFile.renameTo(dst) && !(dst.delete() && partFile.renameTo(dst))) {
                // Reached when the rename failed and either the old destination could not be
                // deleted or the second rename failed too.
                throw new IOException("Unable to write " + dst.getPath());
            }
            complete = true;
        } finally {
            // Runs on success, failure and cancel alike.
            connection.disconnect();
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /**
     * The media type of a Content-Type value, lower case, without parameters:
     * "text/html; charset=utf-8" gives "text/html". Null gives "".
     */
    private static String mediaTypeOf(String contentType) {
        if (contentType == null) {
            return "";
        }
        // Everything from the first semicolon on is dropped before trimming; Locale.ROOT keeps the
        // lower-casing independent of the device language.
        final int semicolon = contentType.indexOf(';');
        final String mediaType = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return mediaType.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The Content-Length of the answer, or -1 when it has none.
     */
    private static long contentLength(HttpURLConnection connection) {
        final String value = connection.getHeaderField("Content-Length");
        if (value != null) {
            try {
                // A non-numeric header counts as absent, so download skips its length check.
                return Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }
}
