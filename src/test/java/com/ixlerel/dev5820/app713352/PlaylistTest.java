/*
 * Tests Playlist's navigation and identity rules on playlists built from generated asset entries.
 * playlist() makes size entries named "0.mp3", "1.mp3" and so on, then sets the current index.
 * move() sets the repeat mode and starting index, calls next or previous, and returns
 * "moved:index", so each rule is a single string comparison. The last test expands remote playlist
 * entries fetched from the server that AppHost starts.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * The Playlist rules playback rests on: the list's ends per repeat mode and shuffle order, and
 * telling playlists apart.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, int size, int current) {
        final String[] files = new String[size];
        final String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = i + ".mp3";
            types[i] = "asset";
        }
        // The id also serves as the name. Titles and descriptions are null, so only files and
        // types feed the expansion.
        final Playlist playlist = new Playlist.PlaylistExpander(id, id).expand(files, null, null, types).build();
        // Passing -1 leaves the playlist with no current track.
        playlist.setCurrentIndex(current);
        return playlist;
    }

    /** Moves with next (manual or at a track's end) or previous; returns "moved:index". */
    private static String move(Playlist list, Playlist.RepeatMode mode, int from, Playlist.Trigger trigger) {
        list.repeatMode = mode;
        list.setCurrentIndex(from);
        // A null trigger selects previous(). For example, OFF from index 0 gives "true:0".
        final boolean moved = trigger != null ? list.next(trigger) : list.previous();
        return moved + ":" + list.getCurrentIndex();
    }

    @Test
    public void listEndsFollowTheRepeatMode() {
        final Playlist.Trigger end = Playlist.Trigger.AUTOMATIC;
        final Playlist.Trigger manual = Playlist.Trigger.MANUAL;
        final Playlist list = playlist("p", 3, -1);
        // With no current track, next moves to index 0.
        assertTrue(list.next(end));
        assertEquals("no current track: the first", 0, list.getCurrentIndex());
        // At the last index 2 with OFF, an automatic next fails and stays at 2, but a manual next
        // wraps to 0. With ONE_TRACK, an automatic next replays 2 while a manual next still moves
        // on.
        assertEquals("false:2", move(list, Playlist.RepeatMode.OFF, 2, end));
        assertEquals("true:0", move(list, Playlist.RepeatMode.OFF, 2, manual));
        assertEquals("true:2", move(list, Playlist.RepeatMode.ONE_TRACK, 2, end));
        assertEquals("true:0", move(list, Playlist.RepeatMode.ONE_TRACK, 2, manual));
        assertEquals("true:0", move(list, Playlist.RepeatMode.ALL_TRACKS, 2, end));
        // previous() at index 0 returns true under OFF but stays at 0. Under ALL_TRACKS it wraps
        // to index 2.
        assertEquals("true:0", move(list, Playlist.RepeatMode.OFF, 0, null));
        assertEquals("true:2", move(list, Playlist.RepeatMode.ALL_TRACKS, 0, null));
        // An empty list moves in neither direction.
        assertFalse(playlist("empty", 0, -1).next(manual));
        assertFalse(playlist("empty", 0, -1).previous());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndPlaysEachOnce() {
        // 8 tracks with current index 5. After shuffling, automatic nexts must visit all 8 exactly
        // once and then stop, because repeat is off.
        final Playlist list = playlist("p", 8, 5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        final Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        while (list.next(Playlist.Trigger.AUTOMATIC)) {
            assertTrue("played twice", played.add(list.getCurrentIndex()));
        }
        assertEquals(8, played.size());
        final int last = list.getCurrentIndex();
        // Under ALL_TRACKS, next from the last track in shuffle order wraps to 5, the first.
        // previous from 5 wraps back to that last track.
        assertEquals("true:5", move(list, Playlist.RepeatMode.ALL_TRACKS, last, Playlist.Trigger.AUTOMATIC));
        assertEquals("true:" + last, move(list, Playlist.RepeatMode.ALL_TRACKS, 5, null));

        final Playlist sequential = playlist("p", 8, 5);
        // The shuffled order differs from a sequential list. Setting the mode back to SEQUENTIAL
        // makes the same list compare equal again without reshuffling.
        assertFalse(list.hasSameOrder(sequential));
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(list.hasSameOrder(sequential));
    }

    @Test
    public void playlistsAreTheSameByIdAndTheSameAsByTracksAndCurrentTrack() {
        final Playlist list = playlist("p", 3, 0);
        // isSamePlaylist compares ids only, so a 2-track "p" matches. isSameAs also needs the same
        // tracks and the same current index.
        assertTrue(list.isSamePlaylist(playlist("p", 2, 0)) && list.isSameAs(playlist("p", 3, 0)));
        assertFalse(list.isSameAs(playlist("p", 3, 1)));
        assertFalse(list.isSameAs(playlist("p", 2, 0)));
        assertFalse(list.isSamePlaylist(playlist("q", 3, 0)) || list.isSameAs(playlist("q", 3, 0)));
    }

    @Test
    public void anEntryThatCannotBeFetchedCostsNoOtherRow() {
        new AppHost(); // starts the stand-in server
        // The entry that cannot be fetched adds no rows. The remote playlist expands into its two
        // tracks, giving A, Remote Track A and Remote Track B, three rows in all.
        final Playlist list = new Playlist.PlaylistExpander("p", "p").expand(
                new String[]{"a.mp3", "http://127.0.0.1:8765/missing.m3u", "http://127.0.0.1:8765/playlist.m3u"},
                new String[]{"A", "Missing", "Remote"}, null, new String[]{"asset", "playlist", "playlist"}).build();
        assertEquals(3, list.size());
        assertEquals("A", list.getItem(0).title);
        assertEquals("Remote Track A", list.getItem(1).title);
        assertEquals("http://127.0.0.1:8765/tracks/b.mp3", list.getItemUri(2));
    }
}
