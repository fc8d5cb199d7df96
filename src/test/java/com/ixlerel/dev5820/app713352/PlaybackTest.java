/*
 * Drives the player screen through AppHost taps, menu choices and clock advances, then checks the
 * outcome both on screen and in AudioService. JUnit makes a new test instance for every test
 * method, so the field initializers give each test a freshly started app. player() flattens the
 * pause button, title, times and playlist marker into one string, so a single assertion covers the
 * whole player bar. Some tests reach private fields through ReflectionHelpers, such as the SeekBar
 * listener and the service's MediaPlayer, and those tests depend on the field names.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playback: the player screen's controls through AudioService, as a user drives them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final AppHost host = AppHost.start();
    /**
     * Looked up from the host created just above, so field order matters: this has to come after
     * host.
     */
    private final AudioService service = host.service(AudioService.class);

    /** The player bar, with "||" while the pause button shows, and the rows with the marker. */
    private String player() {
        // The "|| " prefix appears only while the pause button is visible, which is while a track
        // plays. A paused or stopped player starts directly with the title.
        final StringBuilder text = new StringBuilder(host.activity().findViewById(R.id.pause)
                .getVisibility() == View.VISIBLE ? "|| " : "");
        text.append(host.textOf(R.id.track_title)).append(' ').append(host.textOf(R.id.time_current))
                .append('/').append(host.textOf(R.id.time_total));
        // Each row whose play marker is visible adds " >title". For example, "|| Morning Tone
        // 0:02/0:30 >Morning Tone" means playing, 2 s into a 30 s track, with the marker on that
        // row.
        for (View row : host.rows()) {
            if (row.findViewById(R.id.play_marker).getVisibility() == View.VISIBLE) {
                text.append(" >").append(((TextView) row.findViewById(R.id.title)).getText());
            }
        }
        return text.toString();
    }

    @Test
    public void playButtonAndTappedRowPlay() {
        host.tap(R.id.play);
        assertEquals("|| Morning Tone 0:00/0:30 >Morning Tone", player());
        // Advancing the clock by 2000 ms moves the current time from 0:00 to 0:02.
        host.idleFor(2000);
        assertEquals("|| Morning Tone 0:02/0:30 >Morning Tone", player());
        host.tapRow(2);
        assertEquals("|| Remote Track 0:00/0:30 >Remote Track", player());
        // Row 2 is a remote track, so the service reports streaming rather than local playback.
        assertTrue(service.isStreaming());

        // The shadow throws for this data source, so tapping row 3 fails while preparing. The
        // service must end Stopped and show the error text in the title view.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"),
                new IllegalStateException("unplayable"));
        host.tapRow(3);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play track Live Stream", host.textOf(R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() {
        host.tapRow(0);
        host.idleFor(3000);
        host.tap(R.id.pause);
        assertEquals("Morning Tone 0:03/0:30 >Morning Tone", player());
        // Four half-second steps are combined with |=, so the time only has to be hidden once
        // within 2 s. A single check could land on a visible phase of the blink.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            host.idleFor(500);
            hidden |= host.activity().findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        assertTrue("the time blinks", hidden);
        host.tap(R.id.play);
        // Dividing the position by 1000 compares whole seconds, so resuming keeps the 3 s already
        // played instead of restarting the track.
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertEquals(View.VISIBLE, host.activity().findViewById(R.id.time_current).getVisibility());

        // Stop resets the title to "No track" but leaves the marker on the row. That is why the
        // next play starts the same row again from 0:00.
        host.choose(R.id.stop, true);
        assertEquals("No track 0:00/0:30 >Morning Tone", player());
        host.tap(R.id.play);
        assertEquals("stopped, a track starts again from 0", "|| Morning Tone 0:00/0:30 >Morning Tone", player());
    }

    @Test
    public void nextAndPreviousSkipOrMoveTheMarker() {
        // The stopped service holds this playlist: the marker moves and nothing plays
        host.tap(R.id.next);
        assertTrue(player().endsWith(" >Morning Tone"));
        assertTrue(service.isStopped());
        // Tapping row 0 starts playback, so the next button now plays Track 2 instead of only
        // moving the marker.
        host.tapRow(0);
        host.tap(R.id.next);
        assertEquals("|| Track 2 0:00/0:30 >Track 2", player());
        host.tap(R.id.prev);
        assertEquals("|| Morning Tone 0:00/0:30 >Morning Tone", player());
        // The service plays another screen's playlist: only this list's marker moves
        service.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        host.tap(R.id.next);
        host.tap(R.id.next);
        assertTrue(player().endsWith(" >Remote Track"));
        // The service's own track is unchanged, which shows the nexts never reached it.
        assertEquals("Morning Tone", service.getNowPlayingText());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Row 5 is the last row. Idling a full track plus 1000 ms passes its end with some margin.
        host.tapRow(5);
        host.idleFor(AppHost.TRACK_MS + 1000);
        assertEquals("OFF: stops after the last", "No track 0:00/0:30 >Remote Track B", player());
        // With single repeat, the same last track starts again instead of stopping.
        host.choose(R.id.repeat_mode_single, true);
        host.tapRow(5);
        host.idleFor(AppHost.TRACK_MS + 1000);
        assertTrue(player().startsWith("|| Remote Track B "));
        // Switching to repeat-all while the last track plays makes the list wrap after one more
        // TRACK_MS to the first row, Morning Tone.
        host.choose(R.id.repeat_mode_all, true);
        host.idleFor(AppHost.TRACK_MS);
        assertTrue(player().startsWith("|| Morning Tone "));
    }

    @Test
    public void seekBarDragSeeks() {
        host.tapRow(0);
        final SeekBar bar = host.activity().findViewById(R.id.seekbar);
        // The listener is read from SeekBar's private field so that onProgressChanged can be
        // called with fromUser true, as a drag would. Setting the progress from code would pass
        // false.
        ReflectionHelpers.<SeekBar.OnSeekBarChangeListener>getField(bar, "mOnSeekBarChangeListener")
                .onProgressChanged(bar, 20000, true);
        // Running queued work lets the seek reach the service. 20000 ms then shows as 0:20.
        host.run();
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("|| Morning Tone 0:20/0:30 >Morning Tone", player());
    }

    @Test
    public void shuffleAndRepeatComeBackAfterARestart() {
        final ImageButton shuffle = host.activity().findViewById(R.id.indicator_shuffle);
        // The tint is captured before the tap, so the test only needs the shuffle tint to change,
        // not to equal any particular filter.
        final Object offTint = shuffle.getColorFilter();
        host.tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(offTint, shuffle.getColorFilter());
        host.tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        final ImageButton repeat = host.activity().findViewById(R.id.indicator_repeat);
        // The repeat button's image is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(host.menu().findItem(R.id.repeat_mode_single).isChecked());
        // The menu choice overrides the single repeat set through the button, so ALL_TRACKS is the
        // value that has to survive the relaunch.
        host.choose(R.id.repeat_mode_all, true);

        // The screen is recreated. The menu checks, the shuffle tint and the service's modes must
        // all come back as last set.
        host.relaunch();
        final Menu menu = host.menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNotEquals(offTint, ((ImageButton) host.activity().findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void focusLossPausesOrDucksAndGainResumes() {
        host.tapRow(0);
        // The listener comes from the last focus request recorded by the AudioManager shadow, so
        // it exists only once playback has started.
        final AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) host.app
                .getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        final MediaPlayer player = ReflectionHelpers.getField(service, "player");
        // Ducking keeps playback going at a lowered left volume. A later gain restores exactly 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(service.isPlaying() && shadowOf(player).getLeftVolume() < 1f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
        // A full loss pauses the player, so there is no "||", still at 0:00 since the clock was
        // not advanced. A gain then resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.run();
        assertEquals("Morning Tone 0:00/0:30 >Morning Tone", player());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run();
        assertEquals("|| Morning Tone 0:00/0:30 >Morning Tone", player());
    }
}
