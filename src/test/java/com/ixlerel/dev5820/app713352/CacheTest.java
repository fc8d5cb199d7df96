/*
 * Drives the cache jobs end to end through an AppHost. A context menu item carrying a group id and
 * a row goes to the player activity, and AudioCacheService, FileDownloader, AudioCacheSaver and
 * AudioCacheUpdater act on the intents that follow while AppHost.server answers the track URLs.
 * start() builds the host and records every AudioCache broadcast into broadcasts, which tests
 * clear and then read to see what each job reported. select() follows the choice with host.run(),
 * while choose() with a FileDownloader hands the downloader its intent by hand, so a test can act
 * while the worker is mid-download; finish() then drains the worker and ends it. Static fields
 * such as AudioCacheService.cacheMaps are reset by reflection to act out a new process.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download cache jobs, driven as a caller does: a context MenuItem of the cache groups handed
 * to the player screen for a row, or an AudioCacheService intent.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    private static final String REMOTE = "http://127.0.0.1:8765/tracks/remote.mp3";
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    /**
     * A and B are two more tracks on the same server, made by renaming the last path segment so
     * that their keys differ from REMOTE.
     */
    private static final String A = REMOTE.replace("remote", "a");
    private static final String B = REMOTE.replace("remote", "b");
    /**
     * Playlist rows passed as menu item ids. Per downloadRefusesWhatItCannotFetch, ASSET_ROW is a
     * bundled track and STREAM_ROW a live stream.
     */
    private static final int ASSET_ROW = 0;
    private static final int REMOTE_ROW = 2;
    private static final int STREAM_ROW = 3;
    private static final int A_ROW = 4;
    private static final int B_ROW = 5;
    /**
     * The map file name the service uses, and the older name whose file it merges from and then
     * removes, as screenMergesTheOldCacheFileAndSyncsRecordsWithTheDisk shows.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_CACHE_FILE = "Audioplayer_1588357518_9458f2da22_cache.dat";

    private AppHost host;
    private AudioCacheService cache;
    /** The AudioCache broadcasts, by last action segment. */
    private final List<String> broadcasts = new ArrayList<>();

    private void start() {
        host = AppHost.start();
        cache = host.service(AudioCacheService.class);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so this admits
        // broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the last dot-separated segment; for example, "...broadcast.DOWNLOADED"
                // becomes "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    private void select(int group, int row) {
        choose(group, row);
        host.run();
    }

    private void choose(int group, int row) {
        // RoboMenuItem(row) makes the row the item id, and the group id chooses the job the
        // activity runs for that row.
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        // The activity must report the item as handled; false would mean it had no job for that
        // group.
        assertTrue(host.activity().onContextItemSelected(item));
    }

    /** Selects, then hands the downloader the intent, as host.run() would but without waiting for its worker. */
    private void choose(int group, int row, FileDownloader downloader) {
        choose(group, row);
        // Takes the service start the activity just issued from Robolectric's record of started
        // services and passes it straight to onStartCommand.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
    }

    /** Waits for the downloader's worker to finish its queue; the downloader then ends. */
    private void finish(FileDownloader downloader) {
        // Runs the worker looper, read from the mServiceLooper field, until its queue is empty.
        // The service is then ended and dropped from the host, so a later host.service call does
        // not return this ended one.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        downloader.onDestroy();
        host.services.remove(FileDownloader.class);
        host.run();
    }

    private void download(String uri) {
        // The intent shape callers send: the DOWNLOAD action, the explicit AudioCacheService
        // component, and the URI in the FROM_URI extra.
        host.app.startService(new Intent("com.ixlerel.dev5820.app713352.AudioCache.action.DOWNLOAD", null, host.app,
                AudioCacheService.class).putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", uri));
        host.run();
    }

    /** Idles the main looper until the condition holds, while a real thread (AsyncTask, worker) works. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, before the final assert, so a timeout
        // fails the test instead of hanging it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.run();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadKeepsTheFileAcrossARestart() {
        start();
        // Downloads through the menu; the file must then sit in the audio folder under the cache
        // directory.
        select(12, REMOTE_ROW);
        final CacheItem item = cache.getItem(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertTrue(new File(item.path).isFile());
        assertEquals(new File(host.app.getCacheDir(), "audio"), new File(item.path).getParentFile());

        // The service and the process end; a new service reads the saved map back.
        cache.onDestroy();
        // Dropping the service from the host and nulling the static cacheMaps leaves the next
        // service with no map in memory.
        host.services.remove(AudioCacheService.class);
        host.run();
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        final AudioCacheService restarted = host.service(AudioCacheService.class);
        // What it records before its file is chosen is merged into the map read back.
        restarted.setPosition(A, 4000);
        restarted.setCurrentFile(CACHE_FILE);
        // Lets the load of the chosen file finish before the records are read.
        host.run();
        final CacheItem reloaded = restarted.getItem(REMOTE);
        assertEquals(item.path, reloaded.path);
        assertTrue(reloaded.saved);
        assertEquals(CacheItem.Status.DOWNLOADED, reloaded.status);
        assertEquals(4000, restarted.getItem(A).position);

        broadcasts.clear();
        // A second request for a file already saved is answered with ALREADY_IN_CACHE alone, with
        // no DOWNLOADED.
        download(REMOTE);
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
        // Nothing is downloading, so no download notification stays.
        assertNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        start();
        final AudioService audio = host.service(AudioService.class);
        // The service holds no playlist: the play request has the playlist manager load it.
        audio.setPlaylist(null);
        ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
        // Group 11 downloads and then plays; the asserts check that it plays the local file and
        // does not stream.
        select(11, REMOTE_ROW);
        assertTrue(cache.getItem(REMOTE).saved);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        assertEquals(REMOTE, audio.getCurrentItem().uri);

        // Once the file is there, 11 plays it without a second download.
        host.app.startService(new Intent(audio.getStopAction(), null, host.app, AudioService.class));
        host.run();
        assertTrue(audio.isStopped());
        broadcasts.clear();
        select(11, REMOTE_ROW);
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedOrRunningDownload() throws InterruptedException {
        start();
        // Slows the server's track answers so a download is still running when the cancel arrives;
        // reset in finally so later tests run at full speed.
        AppHost.server.trackDelayMs = 50;
        try {
            FileDownloader downloader = host.service(FileDownloader.class);
            // Both requests go to the same downloader, so A waits in its queue while REMOTE
            // downloads.
            choose(12, REMOTE_ROW, downloader);
            choose(12, A_ROW, downloader);
            await(() -> cache.getItem(REMOTE).status == CacheItem.Status.DOWNLOADING);
            // Cancels A while it is still queued: REMOTE must still complete, and A must leave no
            // file.
            choose(13, A_ROW, downloader);
            finish(downloader);
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(REMOTE).status);
            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(A).status);
            assertFalse(new File(cache.getFilePath(A)).exists());

            downloader = host.service(FileDownloader.class);
            choose(12, B_ROW, downloader);
            // This time the cancel reaches a download that is running.
            await(() -> cache.getItem(B).status == CacheItem.Status.DOWNLOADING);
            choose(13, B_ROW, downloader);
            // It stopped itself, so the system ends it; its worker finishes the request it is on.
            assertTrue(shadowOf(downloader).isStoppedBySelf());
            // The looper is read before onDestroy, then its thread is joined for up to ten
            // seconds, so the worker is done with B before B's record is checked.
            final Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
            downloader.onDestroy();
            host.services.remove(FileDownloader.class);
            worker.getThread().join(10000);
            host.run();
        } finally {
            AppHost.server.trackDelayMs = 0;
        }
        // A download cancelled midway leaves no saved flag and no partial file.
        final CacheItem item = cache.getItem(B);
        assertEquals(CacheItem.Status.CANCELLED, item.status);
        assertFalse(item.saved);
        assertFalse(new File(item.path).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws InterruptedException, IOException {
        start();
        select(12, REMOTE_ROW);
        final File file = new File(cache.getFilePath(REMOTE));
        assertTrue(file.isFile());

        // Deleting a local file needs no network.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Group 19 deletes off the main thread, so the test waits for the DELETED broadcast.
        select(19, REMOTE_ROW);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        final CacheItem item = cache.getItem(REMOTE);
        assertFalse(item.saved);
        // After a delete the record goes back to READY, not to DOWNLOADED.
        assertEquals(CacheItem.Status.READY, item.status);

        // Something that cannot be deleted stands where the file was.
        assertTrue(new File(file, "child").mkdirs());
        select(19, REMOTE_ROW);
        await(() -> broadcasts.contains("ERROR"));
        assertTrue(file.exists());
    }

    @Test
    public void restartSetsThePositionBackToZero() {
        start();
        final AudioService audio = host.service(AudioService.class);
        final String assetKey = audio.getPlaylist().getItemUri(ASSET_ROW);
        // Positions are stored for the remote track and for the bundled track, whose key is taken
        // from the playlist.
        cache.setPosition(REMOTE, 5000);
        cache.setPosition(assetKey, 7000);
        // Group 14 plays the remote track; three seconds of main-looper time carry the player to
        // at least 3000 ms.
        select(14, REMOTE_ROW);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(audio.getCurrentPosition() >= 3000);

        // Another track: only its cached position.
        select(18, ASSET_ROW);
        assertEquals(0, cache.getItem(assetKey).position);
        assertTrue(audio.getCurrentPosition() >= 3000);
        // The playing track: its cached position and the player's.
        select(18, REMOTE_ROW);
        assertEquals(0, cache.getItem(REMOTE).position);
        assertTrue(audio.getCurrentPosition() < 1000);
    }

    @Test
    public void playPauseAndStopActOnThisPlaylistsCurrentTrack() {
        start();
        final AudioService audio = host.service(AudioService.class);
        // Group 14 plays a row, 15 resumes, 16 pauses and 17 stops. The ASSET_ROW steps show that
        // 16 and 17 change nothing on a row that is not the current track.
        select(14, REMOTE_ROW);
        assertTrue(audio.isPlaying());
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        select(16, ASSET_ROW);
        select(17, ASSET_ROW);
        assertTrue(audio.isPlaying());
        select(16, REMOTE_ROW);
        assertTrue(audio.isPaused());
        select(15, REMOTE_ROW);
        assertTrue(audio.isPlaying());
        select(17, REMOTE_ROW);
        assertTrue(audio.isStopped());
    }

    @Test
    public void downloadRefusesWhatItCannotFetch() {
        start();
        // A live stream and a bundled track are not queued.
        select(12, STREAM_ROW);
        // Neither row queues anything, so no broadcast at all is sent.
        select(12, ASSET_ROW);
        assertFalse(cache.isItemSaved(STREAM));
        assertTrue(broadcasts.isEmpty());

        // An HTML answer is no audio.
        final String page = "http://127.0.0.1:8765/page.html";
        // The local server answers this path with a page, which the download must reject with an
        // ERROR status and no file.
        download(page);
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertTrue(broadcasts.contains("ERROR"));
        assertFalse(new File(cache.getFilePath(page)).exists());

        // No network, no download.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network nothing is fetched, so nothing is saved.
        select(12, REMOTE_ROW);
        assertFalse(cache.isItemSaved(REMOTE));
    }

    @Test
    public void screenMergesTheOldCacheFileAndSyncsRecordsWithTheDisk() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final File downloaded = new File(new File(app.getCacheDir(), "audio"), "remote.mp3");
        assertTrue(downloaded.getParentFile().mkdirs() && downloaded.createNewFile());
        final AudioCacheMap old = new AudioCacheMap();
        // A finished download not flagged yet, and a flagged file that is gone.
        old.setPath(REMOTE, downloaded.getPath());
        old.setStatus(REMOTE, CacheItem.Status.DOWNLOADED);
        old.setPath(STREAM, new File(downloaded.getParent(), "gone.mp3").getPath());
        old.setFlag(STREAM, true);
        // Written under the old name before start(), so the service finds it when it first loads.
        old.save(app, OLD_CACHE_FILE, null);
        start();
        // The old file is removed once merged, and its REMOTE record must then be in the current
        // map.
        await(() -> !app.getFileStreamPath(OLD_CACHE_FILE).exists());
        assertEquals(downloaded.getPath(), cache.getItem(REMOTE).path);

        // The sync started on the next connection sees the merged records and the playing stream.
        select(14, STREAM_ROW);
        // Cycling the activity through pause, stop, restart, start and resume gives the next
        // connection. REMOTE must end up flagged because its file exists, and STREAM unflagged
        // because its file is gone, with status STREAMING.
        host.controller.pause().stop().restart().start().resume();
        await(() -> cache.getItem(REMOTE).saved && !cache.getItem(STREAM).saved
                && cache.getItem(STREAM).status == CacheItem.Status.STREAMING);
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedInIt() throws IOException {
        start();
        final FileDownloader downloader = host.service(FileDownloader.class);
        choose(12, REMOTE_ROW, downloader);
        // Switches the service to another map file after the request is queued but before finish()
        // drains the worker.
        cache.setCurrentFile("other.dat");
        finish(downloader);
        // The current map, now other.dat, gets no record, yet DOWNLOADED is still broadcast.
        assertFalse(cache.isItemSaved(REMOTE));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Loading audio_cache.dat into a fresh map shows the finished download was written to the
        // file that was current when it was requested.
        final AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, CACHE_FILE, null);
        final CacheItem item = saved.getItem(REMOTE);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.saved);
        assertTrue(new File(item.path).isFile());
    }

    @Test
    public void saverAndUpdaterAnswerACancelledSaveAndARequestWithoutExtras() {
        start();
        final List<String> replies = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.CANCELLED",
                "AudioCacheSaver.broadcast.ERROR", "AudioCacheUpdater.broadcast.ERROR"}) {
            filter.addAction("com.ixlerel.dev5820.app713352." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the action after the package prefix, for example
                // "AudioCacheSaver.broadcast.SAVED".
                replies.add(intent.getAction().substring("com.ixlerel.dev5820.app713352.".length()));
            }
        }, filter);

        // The saver ends (on the main thread) while its worker is saving.
        final AudioCacheSaver saver = host.service(AudioCacheSaver.class);
        // The map put under other.dat ends the saver from inside save, so the save runs while the
        // saver has already ended.
        AudioCacheService.putCacheMap("other.dat", new AudioCacheMap() {
            @Override
            public void save(Context context, String fileName, Startable cancelFlag) throws IOException {
                saver.onDestroy();
                super.save(context, fileName, cancelFlag);
            }
        });
        // Calls onHandleIntent on the test thread. The first call names other.dat and must answer
        // CANCELLED; the second has no FILENAME extra and must answer ERROR.
        saver.onHandleIntent(new Intent().putExtra("com.ixlerel.dev5820.app713352.extra.FILENAME", "other.dat"));
        saver.onHandleIntent(new Intent());
        // The updater, given its action but no extras, must answer ERROR as well.
        host.service(AudioCacheUpdater.class).onHandleIntent(
                new Intent("com.ixlerel.dev5820.app713352.AudioCacheUpdater.action.SET_DOWNLOADED"));
        host.idle();
        // The list compares in order, so the three replies must arrive in the order of the calls.
        assertEquals(List.of("AudioCacheSaver.broadcast.CANCELLED", "AudioCacheSaver.broadcast.ERROR",
                "AudioCacheUpdater.broadcast.ERROR"), replies);
    }
}
