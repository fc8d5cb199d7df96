package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.ixlerel.dev5820.app713352.stubs.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 4: the track info dialog, opened from a row's context menu (group 6), and the rules of
 * the ID3 tag and SHOUTcast status page parsers it rests on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.FrameworkDialogs.class)
public class TrackInfoTest {

    /**
     * The host's part: Robolectric's ShadowActivity keeps managed dialogs its own way (removeDialog
     * does not dismiss, a dialog shown again is not prepared again, none is saved for
     * recreation). This hands them back to the framework's own Activity code.
     */
    @Implements(Activity.class)
    public static class FrameworkDialogs extends ShadowActivity {

        @ForType(Activity.class)
        interface Framework {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        private Framework framework() {
            return Reflector.reflector(Framework.class, realActivity);
        }

        @Implementation
        protected void showDialog(int id) {
            framework().showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return framework().showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            framework().dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            framework().removeDialog(id);
        }
    }

    private static final String NL = System.getProperty("line.separator");

    private AppHost host;
    /** Lookups the app starts wait here until the test runs them. */
    private final List<Runnable> lookups = new ArrayList<>();

    @Before
    public void setUp() {
        host = AppHost.start();
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
    }

    /** Long-presses a row and picks "Track info"; the progress dialog shows. */
    private void askTrackInfo(int position) {
        final ContextMenuBuilder menu = new ContextMenuBuilder(host.activity());
        host.activity().onCreateMenu(menu, position);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        assertTrue(host.activity().onContextItemSelected(trackInfo));
        host.idle();
    }

    /** Runs the lookups the app started, then the main looper. */
    private void runLookups() {
        while (!lookups.isEmpty()) {
            lookups.remove(0).run();
        }
        host.idle();
    }

    private Dialog infoDialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog instanceof ProgressDialog);
        return dialog;
    }

    /** The text of a section, or null when the section is hidden. */
    private static String section(Dialog dialog, int textId, int headingId) {
        final TextView text = dialog.findViewById(textId);
        final boolean shown = text.getVisibility() == View.VISIBLE;
        assertEquals(shown, dialog.findViewById(headingId).getVisibility() == View.VISIBLE);
        return shown ? text.getText().toString() : null;
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    private static void close(Dialog dialog) {
        dialog.findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void trackShowsItsTag() {
        // Bundled track with a tag: read through the asset's descriptor
        askTrackInfo(0);
        final Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(host.app.getString(R.string.getting_track_info),
                org.robolectric.Shadows.shadowOf((ProgressDialog) progress).getMessage().toString());
        runLookups();
        Dialog dialog = infoDialog();
        assertFalse(progress.isShowing());
        assertEquals("Morning Tone" + NL + "Morning Tone", title(dialog));
        assertEquals("Sample Artist", section(dialog, R.id.artist_text, R.id.artist_heading));
        assertEquals("Sample Album", section(dialog, R.id.album_text, R.id.album_heading));
        assertEquals("2020", section(dialog, R.id.year_text, R.id.year_heading));
        assertEquals("A bundled sample track",
                section(dialog, R.id.description_text, R.id.description_heading));
        assertNull(section(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
        close(dialog);

        // Bundled track without a tag: the title alone, no section left over from the last one
        askTrackInfo(1);
        runLookups();
        dialog = infoDialog();
        assertEquals(host.app.getString(R.string.track_has_no_title), title(dialog));
        assertNull(section(dialog, R.id.artist_text, R.id.artist_heading));
        assertNull(section(dialog, R.id.album_text, R.id.album_heading));
        assertNull(section(dialog, R.id.year_text, R.id.year_heading));
        assertNull(section(dialog, R.id.description_text, R.id.description_heading));
        close(dialog);

        // Remote track: read from its address on the stand-in server
        askTrackInfo(2);
        runLookups();
        dialog = infoDialog();
        assertEquals("Remote Track" + NL + "Remote Track", title(dialog));
        assertEquals("Remote Artist", section(dialog, R.id.artist_text, R.id.artist_heading));
        assertEquals("Remote Album", section(dialog, R.id.album_text, R.id.album_heading));
        assertEquals("2021", section(dialog, R.id.year_text, R.id.year_heading));
    }

    @Test
    public void streamShowsItsStatus() {
        askTrackInfo(3);
        runLookups();
        final Dialog dialog = infoDialog();
        assertEquals("Live Stream" + NL + NL + "Sample Song, Live", title(dialog));
        assertEquals("Stream is online" + NL + "Listeners: 3 (5 unique)" + NL + "Peak listeners: 7" + NL
                + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps",
                section(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
        assertNull(section(dialog, R.id.artist_text, R.id.artist_heading));
        assertNull(host.activity().lastBadHtml);
    }

    @Test
    public void badStatusPageShowsTitleAloneAndIsNotFetchedAgain() {
        AppHost.server.statusPage = StubServer.StatusPage.NOT_STATUS;
        try {
            askTrackInfo(3);
            runLookups();
            Dialog dialog = infoDialog();
            assertEquals("Live Stream", title(dialog));
            assertNull(section(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
            assertEquals("http://127.0.0.1:8765/stream", host.activity().lastBadHtml);
            close(dialog);

            AppHost.server.statusPage = StubServer.StatusPage.STATUS;
            askTrackInfo(3);
            assertTrue(lookups.isEmpty());
            dialog = infoDialog();
            assertEquals("Live Stream", title(dialog));
            assertNull(section(dialog, R.id.shoutcast_text, R.id.shoutcast_heading));
        } finally {
            AppHost.server.statusPage = StubServer.StatusPage.STATUS;
        }
    }

    @Test
    public void cancelAndLeavingStopTheLookup() {
        askTrackInfo(2);
        final AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) host.activity().pendingTask;
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertTrue(task.isCancelled());
        assertNull(host.activity().pendingTask);
        runLookups();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(host.activity().showingTrackInfo);

        askTrackInfo(0);
        final AsyncTask<?, ?, ?> leftTask = (AsyncTask<?, ?, ?>) host.activity().pendingTask;
        host.controller.pause().stop().destroy();
        assertTrue(leftTask.isCancelled());
    }

    @Test
    public void dialogSurvivesRecreation() {
        askTrackInfo(0);
        runLookups();
        final Dialog dialog = infoDialog();
        final View scrollView = dialog.findViewById(R.id.scrollview);
        scrollView.scrollTo(0, 30);
        final int scrollY = scrollView.getScrollY();

        host.controller.recreate();
        host.run();
        final Dialog restored = infoDialog();
        assertNotSame(dialog, restored);
        assertEquals("Morning Tone" + NL + "Morning Tone", title(restored));
        assertEquals("Sample Artist", section(restored, R.id.artist_text, R.id.artist_heading));
        assertEquals("2020", section(restored, R.id.year_text, R.id.year_heading));
        assertEquals(scrollY, restored.findViewById(R.id.scrollview).getScrollY());
    }

    private static void assertNotSame(Object a, Object b) {
        assertFalse(a == b);
    }

    /** An ID3v2 tag of the given version holding the frames (id, then body). */
    private static byte[] tag(int major, Object... frames) {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i += 2) {
            final byte[] data = (byte[]) frames[i + 1];
            body.writeBytes(((String) frames[i]).getBytes(StandardCharsets.ISO_8859_1));
            final int n = data.length;
            body.writeBytes(major == 4
                    ? new byte[]{(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)}
                    : new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
            body.writeBytes(new byte[2]);
            body.writeBytes(data);
        }
        final int n = body.size() + 8;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', (byte) major, 0, 0,
                (byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)});
        out.writeBytes(body.toByteArray());
        out.writeBytes(new byte[8]);
        return out.toByteArray();
    }

    private static byte[] text(int encoding, String s) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encoding);
        out.writeBytes(s.getBytes(encoding == 1 ? StandardCharsets.UTF_16
                : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    @Test
    public void tagParserRules() throws IOException {
        // v2.3, UTF-16 with byte order mark, only a title and artist: the missing frames are ""
        final byte[] v23 = tag(3, "TIT2", text(1, "Ünïcode"), "TPE1", text(0, "Artist"));
        final ByteArrayInputStream in = new ByteArrayInputStream(concat(v23, new byte[]{(byte) 0xFF, (byte) 0xFB}));
        TrackInfoResult result = TrackInfoTask.readTag(in);
        assertEquals("Ünïcode", result.getTitle());
        assertEquals("Artist", result.getArtist());
        assertEquals("", result.getAlbum());
        assertEquals("", result.getYear());
        assertEquals("", result.getDescription());
        // Not a byte past the tag is read
        assertEquals(2, in.available());

        // v2.4, UTF-8, year from TDRC, a comment as the description
        final byte[] comment = concat(new byte[]{3, 'e', 'n', 'g', 0}, "Notes ✓".getBytes(StandardCharsets.UTF_8));
        result = TrackInfoTask.readTag(new ByteArrayInputStream(tag(4, "TALB", text(3, "Albüm"),
                "TDRC", text(3, "2019-05-01"), "COMM", comment)));
        assertEquals("", result.getTitle());
        assertEquals("Albüm", result.getAlbum());
        assertEquals("2019", result.getYear());
        assertEquals("Notes ✓", result.getDescription());

        // No tag, or a tag with none of the frames: nothing found
        assertSame(TrackInfoResult.empty(), TrackInfoTask.readTag(new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0})));
        assertSame(TrackInfoResult.empty(), TrackInfoTask.readTag(new ByteArrayInputStream(new byte[0])));
        assertSame(TrackInfoResult.empty(), TrackInfoTask.readTag(new ByteArrayInputStream(tag(3, "TCON", text(0, "Pop")))));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        final byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    @Test
    public void statusPageParserRules() {
        final PlaylistResult result = PlaylistCallbacks.parseStatusPage(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>4,0,9,50,6,64,Song, with &amp; commas</BODY></HTML>");
        assertEquals(4, result.currentListeners);
        assertEquals(0, result.streamStatus);
        assertEquals(9, result.peakListeners);
        assertEquals(50, result.maxListeners);
        assertEquals(6, result.uniqueListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Song, with & commas", result.getSongTitle());
        // A bare status line is read too, with no song
        assertEquals("", PlaylistCallbacks.parseStatusPage("1,1,1,1,1,96,").getSongTitle());
        // An empty body, an HTML page and a line with a field that is no number are no status
        assertNull(PlaylistCallbacks.parseStatusPage(""));
        assertNull(PlaylistCallbacks.parseStatusPage("<html><body></body></html>"));
        assertNull(PlaylistCallbacks.parseStatusPage("<html><body><h1>Stream server</h1></body></html>"));
        assertNull(PlaylistCallbacks.parseStatusPage("1,1,x,1,1,96,Song"));
    }
}
