/*
 * Exercises the playlist managers, which are services that load, expand, save and cancel playlists
 * kept in files and report each outcome as a local broadcast. listen() registers a receiver for
 * one screen's broadcast actions and records each one as a short string in the shared broadcasts
 * list. taken() drains that list, so each assertion sees only what arrived since the previous one.
 * intent() builds explicit intents whose action and extra names carry the screen prefix. The
 * managers are reached by class name, and their static get and set methods through reflection.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist loaded, expanded, saved and refreshed through the playlist managers.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The trailing dot lets screen and class names be appended directly.
     */
    private static final String PACKAGE = "com.ixlerel.dev5820.app713352.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * The manager whose broadcasts the started app produces in the first two tests.
     */
    private static final String SCREEN = "Audioplayer_1588357518_9458f2da22";

    private final List<String> broadcasts = new ArrayList<>();

    /** Records the broadcasts of the screen's manager as "NAME" or "NAME STATUS", read by taken(). */
    private void listen(AppHost host, String screen) {
        // Actions have the form PACKAGE + screen + ".PlaylistManager.broadcast." + name. Stripping
        // this prefix leaves only the name.
        final String prefix = PACKAGE + screen + ".PlaylistManager.broadcast.";
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        // An IntentFilter matches only when every category on the intent is in the filter, so
        // broadcasts that carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, "...PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" is recorded as
                // "PLAYLIST_NOT_LOADED NOT_FOUND". A missing status adds nothing.
                broadcasts.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private String taken() {
        // List.toString gives the "[A, B]" form the assertions compare against. Clearing
        // afterwards makes every call start a new window.
        final String taken = broadcasts.toString();
        broadcasts.clear();
        return taken;
    }

    @Test
    public void savedPlaylistIsListedAgainAfterARestartAndInAFreshScreen() {
        final AppHost host = AppHost.start();
        // Right after start the status is SAVED, and the same value is stored as a string under
        // "STATUS" in the preferences named by getPreferencesName.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1588357518_9458f2da22_PlaylistManager.readStatus(host.app));
        // Another part of the app reads the same status under the name the manager gives out.
        assertEquals("SAVED", host.app.getSharedPreferences(
                Audioplayer_1588357518_9458f2da22_PlaylistManager.getPreferencesName(), Context.MODE_PRIVATE).getString("STATUS", null));
        final String screen = host.screen();
        listen(host, SCREEN);
        // Stopping the screen makes its manager save. Restarting and resuming it loads and saves
        // again, giving SAVED, LOADED, SAVED.
        host.controller.pause().stop();
        host.run();
        host.controller.restart().start().resume();
        host.run();
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", taken());
        host.relaunch();
        // The receiver registered on host.app survives the relaunch, so the recreated screen must
        // produce the same sequence.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", taken());
        assertEquals(screen, host.screen());
    }

    @Test
    public void refreshExpandsWithTheSpinnerAndKeepsThePlayingTrack() {
        final AppHost host = AppHost.start();
        listen(host, SCREEN);
        host.tapRow(1);
        host.choose(R.id.refresh, false);
        // While the expand is queued the refresh item shows an action view, and it loses it again
        // once the work has run.
        assertNotNull(host.menu().findItem(R.id.refresh).getActionView());
        host.run();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", taken());
        assertNull(host.menu().findItem(R.id.refresh).getActionView());
        // The current index stays at 1, the tapped row, so after TRACK_MS playback moves on to row
        // 2, Remote Track.
        assertEquals(1, host.service(AudioService.class).getPlaylist().getCurrentIndex());
        host.idleFor(AppHost.TRACK_MS);
        assertEquals("the next track follows", "Remote Track", host.textOf(R.id.track_title));
    }

    /**
     * The three managers are one service under three names, each started with its own actions.
     */
    @Test
    public void eachManagerLoadsExpandsSavesAndCancels() throws Exception {
        final AppHost host = new AppHost();
        // Each entry pairs a screen name with the word used in its manager's static method names,
        // e.g. "getLoadedPlaylist" or "setCurrentPlaylist".
        for (String[] manager : new String[][]{{SCREEN, "Loaded"},
                {"Audioplayer_1588357248_65449f3622", "Current"}, {"Audioplayer_1588357566_aade0131a1", "Current"}}) {
            final String screen = manager[0];
            final Class<?> type = Class.forName(PACKAGE + screen + "_PlaylistManager");
            final String file = screen + ".json";
            listen(host, screen);
            // With no saved file, LOAD reports NOT_FOUND. With a null playlist, EXPAND reports
            // ERROR_EXPANDING.
            setPlaylist(type, manager[1], null);
            host.deliver(intent(type, screen, "LOAD", file));
            host.deliver(intent(type, screen, "EXPAND", file));
            // Idling lets the queued broadcasts arrive before taken() reads them.
            host.idle();
            assertEquals(screen, "[PLAYLIST_NOT_LOADED NOT_FOUND, ERROR ERROR_EXPANDING]", taken());

            setPlaylist(type, manager[1], new Playlist.PlaylistExpander("list", "List").build());
            // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts, PLAYLIST_EXPANDED and
            // then PLAYLIST_SAVED.
            host.deliver(intent(type, screen, "EXPAND", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            final Playlist expanded = ReflectionHelpers.callStaticMethod(type, "get" + manager[1] + "Playlist");
            assertEquals(6, expanded.size());
            // The index and repeat mode are changed after expanding, so the later LOAD proves that
            // both are saved and read back.
            expanded.setCurrentIndex(2);
            expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            host.deliver(intent(type, screen, "SAVE", file));
            host.deliver(intent(type, screen, "LOAD", file));
            host.idle();
            assertEquals(screen, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_SAVED, PLAYLIST_LOADED]", taken());
            final Playlist loaded = ReflectionHelpers.callStaticMethod(type, "get" + manager[1] + "Playlist");
            assertTrue(loaded.isSameAs(expanded) && loaded.repeatMode == Playlist.RepeatMode.ALL_TRACKS);
            // Besides its six items, the loaded playlist keeps the audio folder and five file
            // names.
            assertEquals("audio", loaded.audioFolder);
            assertEquals(5, loaded.files.length);

            final JSONObject saved = new JSONObject(new String(Files.readAllBytes(
                    host.app.getFileStreamPath(file).toPath()), StandardCharsets.UTF_8));
            // Moves the saved time back two days, 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. The
            // load then reports STALE, so a saved file older than that is refused.
            saved.put("timestamp", saved.getLong("timestamp") - 2 * 24 * 60 * 60 * 1000L);
            write(host, file, saved.toString());
            host.deliver(intent(type, screen, "LOAD", file));
            // Text that is not a playlist fails to parse and reports ERROR_LOADING instead of
            // STALE.
            write(host, file, "not a playlist");
            host.deliver(intent(type, screen, "LOAD", file));
            host.idle();
            assertEquals(screen, "[PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED ERROR_LOADING]", taken());

            // A cancel reaches an expand still waiting in the queue
            final IntentService service = host.service(type.asSubclass(IntentService.class));
            // mServiceLooper is IntentService's worker looper. Pausing it keeps the EXPAND queued
            // while the CANCEL arrives, so only CANCELLED_EXPANDING and no PLAYLIST_EXPANDED is
            // expected.
            final Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(worker).pause();
            // Distinct start ids 1 and 2, as the system would give two separate starts.
            service.onStartCommand(intent(type, screen, "EXPAND", file), 0, 1);
            service.onStartCommand(intent(type, screen, "CANCEL", file), 0, 2);
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
            host.idle();
            assertEquals(screen, "[ERROR CANCELLED_EXPANDING]", taken());
        }
    }

    private static void setPlaylist(Class<?> type, String name, Playlist playlist) {
        // ClassParameter carries the Playlist type, so a null argument still finds the setter.
        ReflectionHelpers.callStaticMethod(type, "set" + name + "Playlist", ClassParameter.from(Playlist.class, playlist));
    }

    private static void write(AppHost host, String file, String text) throws Exception {
        // MODE_PRIVATE replaces the whole content of the file the manager reads through the
        // FILENAME extra.
        try (FileOutputStream out = host.app.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Intent intent(Class<?> type, String screen, String action, String file) {
        // Every manager gets the first screen's resource arrays, so all three expand the same
        // tracks and the same sizes can be asserted for each.
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null,
                RuntimeEnvironment.getApplication(), type)
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1588357518_9458f2da22_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1588357518_9458f2da22_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1588357518_9458f2da22_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1588357518_9458f2da22_track_types);
    }
}
