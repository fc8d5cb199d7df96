/*
 * Checks the whole screen() text against a single expected string, so any change in a row's title,
 * description or order, or in the player line, fails the test.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher activity starts and lists the sample playlist: a title and a
 * description per row, "Track N" for the entry without a title, the remote playlist expanded into
 * its tracks, and an idle player bar.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void launcherShowsTheSampleRows() {
        // The last two rows take their titles from the #EXTINF lines of StubServer's
        // /playlist.m3u; each line is indented three spaces and ends with a newline.
        assertEquals("Toolbar: Audio Player\n"
                + "   Morning Tone - A bundled sample track\n"
                + "   Track 2\n"
                + "   Remote Track - A track downloaded from the local server\n"
                + "   Live Stream - A live stream from the local server\n"
                + "   Remote Track A - A playlist loaded from the local server\n"
                + "   Remote Track B - A playlist loaded from the local server\n"
                + "Player: No track  0:00 / 0:00\n", AppHost.start().screen());
    }
}
