/*
 * Serves fixed answers from a JDK HttpServer on the loopback address. A single context sends every
 * path to handle, which builds each body in memory and writes it whole, or paced when trackDelayMs
 * is set. The fields that tests change are volatile because the server's thread reads them on each
 * request.
 */
package com.ixlerel.dev5820.app713352.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN: takes the place of the remote media host and of the SHOUTcast (v1) stream server that
 * the sample playlist points at, so that its remote, stream and playlist entries work without any
 * network but 127.0.0.1. It serves:
 * /tracks/remote.mp3, /tracks/a.mp3, /tracks/b.mp3 (MP3s built here: an ID3v2.3 tag, then silent
 * frames), /playlist.m3u (a remote playlist of a.mp3 and b.mp3), /stream (a few seconds of silent
 * frames), /7.html (the stream's status page; its values and song, and whether it answers at all,
 * are fields tests may change), /page.html (an HTML page that is no audio); anything else is 404.
 * Tests may set trackDelayMs to send the /tracks/ files slowly, in 4 KB pieces with that pause
 * between them.
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8765;

    /** What /7.html answers: the status line, a 404, or an HTML page that is not a status page. */
    public enum StatusPage { STATUS, MISSING, NOT_STATUS }

    public volatile int currentListeners = 3;
    public volatile int streamStatus = 1;
    public volatile int peakListeners = 7;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 5;
    public volatile int bitrate = 128;
    public volatile String songTitle = "Sample Song, Live";
    public volatile StatusPage statusPage = StatusPage.STATUS;
    public volatile int trackDelayMs;

    private final int port;
    private HttpServer server;

    public StubServer() {
        this(DEFAULT_PORT);
    }

    public StubServer(final int port) {
        this.port = port;
    }

    /** Port 0 picks a free port; getPort() then tells which. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String base = "http://127.0.0.1:" + getPort();
        if (path.equals("/tracks/remote.mp3")) {
            sendTrack(exchange, mp3(80, "Remote Track", "Remote Artist", "Remote Album", "2021"));
        } else if (path.equals("/tracks/a.mp3") || path.equals("/tracks/b.mp3")) {
            final String letter = path.substring(8, 9).toUpperCase();
            sendTrack(exchange, mp3(80, "Remote Track " + letter, null, null, null));
        } else if (path.equals("/playlist.m3u")) {
            send(exchange, 200, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1,Remote Track A\n" + base
                    + "/tracks/a.mp3\n#EXTINF:-1,Remote Track B\n" + base + "/tracks/b.mp3\n"));
        } else if (path.equals("/stream")) {
            // Unlike a real SHOUTcast v1 server, which answers with ICY headers and streams
            // without end, this sends a plain HTTP 200 with a finite body. That body is 200 frames
            // × 417 bytes = 83,400 bytes; at 1,152 samples per frame and 44.1 kHz it is about 5.2
            // seconds of audio.
            send(exchange, 200, "audio/mpeg", mp3(200, null, null, null, null));
        } else if (path.equals("/7.html") && statusPage == StatusPage.STATUS) {
            send(exchange, 200, "text/html", text("<html><body>" + currentListeners + "," + streamStatus + ","
                    + peakListeners + "," + maxListeners + "," + uniqueListeners + "," + bitrate + ","
                    + songTitle + "</body></html>"));
        } else if (path.equals("/7.html") && statusPage == StatusPage.NOT_STATUS) {
            send(exchange, 200, "text/html", text("<html><body><h1>Stream server</h1><p>No status here.</p></body></html>"));
        } else if (path.equals("/page.html")) {
            send(exchange, 200, "text/html", text("<html><head><title>Page</title></head><body><p>Not audio.</p></body></html>"));
        } else {
            send(exchange, 404, "text/plain", text("Not found"));
        }
    }

    private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body)
            throws IOException {
        final boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    private void sendTrack(final HttpExchange exchange, final byte[] body) throws IOException {
        if (trackDelayMs <= 0 || "HEAD".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "audio/mpeg", body);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int offset = 0; offset < body.length; offset += 4096) {
                out.write(body, offset, Math.min(4096, body.length - offset));
                out.flush();
                try {
                    Thread.sleep(trackDelayMs);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static byte[] text(final String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * An ID3v2.3 tag holding the given (non-null) text frames, when any, then the given number of
     * silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, 417 bytes each).
     */
    static byte[] mp3(final int frames, final String title, final String artist, final String album,
            final String year) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final String[][] tagFrames = {{"TIT2", title}, {"TPE1", artist}, {"TALB", album}, {"TYER", year}};
        for (final String[] frame : tagFrames) {
            if (frame[1] != null) {
                final byte[] value = text(frame[1]);
                body.writeBytes(text(frame[0]));
                final int size = value.length + 1;
                // Size, two flag bytes, text encoding 0 (ISO-8859-1)
                body.writeBytes(new byte[] {(byte) (size >>> 24), (byte) (size >>> 16), (byte) (size >>> 8), (byte) size, 0, 0, 0});
                body.writeBytes(value);
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (body.size() > 0) {
            final int size = body.size();
            out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) ((size >>> 21) & 0x7F), (byte) ((size >>> 14) & 0x7F), (byte) ((size >>> 7) & 0x7F), (byte) (size & 0x7F)});
            out.writeBytes(body.toByteArray());
        }
        for (int i = 0; i < frames; i++) {
            // Frame header, then all-zero side info and main data: silence
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64});
            out.writeBytes(new byte[413]);
        }
        return out.toByteArray();
    }
}
