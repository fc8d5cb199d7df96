package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.ixlerel.dev5820.app713352.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info dialog from a row's context menu (group 6), and its two parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String NL = System.getProperty("line.separator");
    private static final int[][] SECTIONS = {{R.id.artist_heading, R.id.artist_text},
        {R.id.album_heading, R.id.album_text}, {R.id.year_heading, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_text}, {R.id.description_heading, R.id.description_text}};

    private static final String STREAM_DESCRIPTION = "A live stream from the local server";

    private AppHost host;
    /** The lookups the app starts wait here until the test runs them. */
    private final List<Runnable> lookups = new ArrayList<>();

    @Before
    public void setUp() {
        host = AppHost.start();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    }

    /** Long-press a row, "Track info": the progress dialog shows. */
    private void askTrackInfo(int position) {
        assertTrue(host.activity().onContextItemSelected(host.contextItem(position, 6)));
        host.idle();
    }

    private void runLookups() {
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
        }
        host.idle();
    }

    /** What the info dialog shows: the title, then each section's text or "-" when it is hidden. */
    private static String shown() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        final StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int[] section : SECTIONS) {
            final boolean visible = dialog.findViewById(section[0]).getVisibility() == View.VISIBLE;
            text.append('|').append(visible ? ((TextView) dialog.findViewById(section[1])).getText() : "-");
        }
        return text.toString().replace(NL, "/");
    }

    private static void closeInfo() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void trackShowsItsTag() {
        askTrackInfo(0);
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.app.getString(R.string.getting_track_info), shadowOf(progress).getMessage().toString());
        runLookups();
        assertFalse(progress.isShowing());
        assertEquals("Morning Tone/Morning Tone|Sample Artist|Sample Album|2020|//|A bundled sample track", shown());
        closeInfo();
        // No tag: the title alone
        askTrackInfo(1);
        runLookups();
        assertEquals(host.app.getString(R.string.track_has_no_title) + "|-|-|-|-|-", shown());
        closeInfo();
        askTrackInfo(2);
        runLookups();
        assertEquals("Remote Track/Remote Track|Remote Artist|Remote Album|2021|//|-", shown());
    }

    @Test
    public void streamShowsItsStatus() {
        askTrackInfo(3);
        runLookups();
        assertEquals("Live Stream//Sample Song, Live|-|-|-|Stream is online/Listeners: 3 (5 unique)/"
                + "Peak listeners: 7/Maximum listeners: 100/Bitrate: 128 kbps|" + STREAM_DESCRIPTION, shown());
    }

    @Test
    public void badStatusPageShowsTitleAloneAndIsNotFetchedAgain() {
        AppHost.server.statusPage = StubServer.StatusPage.NOT_STATUS;
        try {
            askTrackInfo(3);
            runLookups();
            assertEquals("Live Stream|-|-|-|-|" + STREAM_DESCRIPTION, shown());
            assertEquals("http://127.0.0.1:8765/stream", host.activity().lastBadHtml);
            closeInfo();
            AppHost.server.statusPage = StubServer.StatusPage.STATUS;
            askTrackInfo(3);
            assertTrue(lookups.isEmpty());
            assertEquals("Live Stream|-|-|-|-|" + STREAM_DESCRIPTION, shown());
        } finally {
            AppHost.server.statusPage = StubServer.StatusPage.STATUS;
        }
    }

    @Test
    public void cancelOrLeavingStopsTheLookup() {
        askTrackInfo(2);
        final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) host.activity().pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertTrue(task.isCancelled());
        runLookups();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        askTrackInfo(0);
        final AsyncTask<?, ?, ?> left = (AsyncTask<?, ?, ?>) host.activity().pendingTask;
        host.controller.pause().stop().destroy();
        assertTrue(left.isCancelled());
    }

    @Test
    public void dialogSurvivesRecreation() {
        askTrackInfo(0);
        runLookups();
        final View scrollView = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 30);
        host.controller.recreate();
        host.run();
        assertEquals("Morning Tone/Morning Tone|Sample Artist|Sample Album|2020|//|A bundled sample track", shown());
        final View restored = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertFalse(restored == scrollView);
        assertEquals(30, restored.getScrollY());
        closeInfo();
        // A lookup still running when the screen goes is started again by the new one
        askTrackInfo(3);
        host.controller.recreate();
        host.run();
        runLookups();
        assertTrue(shown().startsWith("Live Stream//Sample Song, Live|"));
    }

    /** An ID3v2 tag of the version; frames are id and text pairs, the text's first char its encoding. */
    private static byte[] tag(int major, String... frames) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            final int encoding = frames[i + 1].charAt(0) - '0';
            final Charset charset = new Charset[]{StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
                StandardCharsets.UTF_16BE, StandardCharsets.UTF_8}[encoding];
            final byte[] text = frames[i + 1].substring(1).getBytes(charset);
            // Sizes below 128 read the same in v2.3 and v2.4
            body.writeBytes(frames[i].getBytes(StandardCharsets.ISO_8859_1));
            body.writeBytes(new byte[]{0, 0, 0, (byte) (text.length + 1), 0, 0, (byte) encoding});
            body.writeBytes(text);
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', (byte) major, 0, 0, 0, 0, 0, (byte) (body.size() + 4)});
        out.writeBytes(body.toByteArray());
        out.writeBytes(new byte[]{0, 0, 0, 0, (byte) 0xFF, (byte) 0xFB});
        return out.toByteArray();
    }

    private static String fields(TrackInfoResult r) {
        return r.getTitle() + "|" + r.getArtist() + "|" + r.getAlbum() + "|" + r.getYear() + "|" + r.getDescription();
    }

    @Test
    public void tagParserRules() throws IOException {
        // v2.3, UTF-16 with byte order mark and ISO-8859-1; missing frames are ""; nothing past the tag is read
        final ByteArrayInputStream in = new ByteArrayInputStream(tag(3, "TIT2", "1Tïtle", "TPE1", "0Ärtist"));
        assertEquals("Tïtle|Ärtist|||", fields(TrackInfoTask.readTag(in)));
        assertEquals(2, in.available());
        // v2.4, UTF-8 and UTF-16BE; the year from TDRC; the comment (language, no short description) as description
        assertEquals("|Ünï|Albüm|2019|Notes ✓", fields(TrackInfoTask.readTag(new ByteArrayInputStream(tag(4,
                "TPE1", "3Ünï", "TALB", "2Albüm", "TDRC", "32019-05-01", "COMM", "3eng\u0000Notes ✓")))));
        // No tag, nothing at all, or none of the frames: nothing found
        assertSame(TrackInfoResult.empty(), TrackInfoTask.readTag(new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0})));
        assertSame(TrackInfoResult.empty(), TrackInfoTask.readTag(new ByteArrayInputStream(new byte[0])));
        assertSame(TrackInfoResult.empty(), TrackInfoTask.readTag(new ByteArrayInputStream(tag(3, "TCON", "0Pop"))));
    }

    @Test
    public void statusPageParserRules() {
        final PlaylistResult r = PlaylistCallbacks.parseStatusPage(
                "<HTML><head></head><BODY>4,0,9,50,6,64,Song, with &amp; commas</BODY></HTML>");
        assertEquals("4 0 9 50 6 64 Song, with & commas", r.currentListeners + " " + r.streamStatus + " "
                + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getSongTitle());
        assertEquals("", PlaylistCallbacks.parseStatusPage("1,1,1,1,1,96,").getSongTitle());
        // An empty body, an HTML page, a field that is no number: no status
        assertNull(PlaylistCallbacks.parseStatusPage(""));
        assertNull(PlaylistCallbacks.parseStatusPage("<html><body></body></html>"));
        assertNull(PlaylistCallbacks.parseStatusPage("<html><body><h1>Stream server</h1></body></html>"));
        assertNull(PlaylistCallbacks.parseStatusPage("1,1,x,1,1,96,Song"));
    }
}
