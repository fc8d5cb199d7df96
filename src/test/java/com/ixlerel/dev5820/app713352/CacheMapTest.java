/*
 * Checks AudioCacheMap and DownloadEngine directly, with no host around them. A map saved to an
 * app-private file and loaded into a fresh map must give back every field, and a missing file must
 * fail differently from a damaged one. mergeFrom must take the other map's record only where that
 * map alone has the file. A full map must evict its least recently used key and delete that key's
 * file through the constructor's callback. A download from the local StubServer must report
 * progress in steps no smaller than the callback's buffer size. Each test builds its own maps, so
 * no state passes between tests.
 */
package com.ixlerel.dev5820.app713352;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.ixlerel.dev5820.app713352.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rules the cache jobs rest on: the cache map's file, merge and eviction, and the download
 * engine's progress reports.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheMapTest {

    /**
     * Robolectric's application context; openFileOutput and getCacheDir resolve into its sandboxed
     * directories.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mapFileKeepsEveryFieldAndRefusesWhatIsNoCacheFile() throws IOException {
        // Capacity 10 is well above the two keys used, so nothing is evicted, and no eviction
        // callback is passed.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/x/a.mp3");
        map.setFlag("a", true);
        map.setSizeAndStatus("a", 123, CacheItem.Status.DOWNLOADED);
        map.setPosition("a", 4000);
        // Key b gets only a status and no path, so the round trip must also keep such a bare
        // record.
        map.setStatus("b", CacheItem.Status.QUEUED);
        // The null third argument stands for no cancel flag; the override in CacheTest shows that
        // parameter as Startable cancelFlag.
        map.save(context, "m.dat", null);
        // A second instance, so the assertions below can pass only from what the file holds.
        final AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(context, "m.dat", null);
        final CacheItem a = loaded.getItem("a");
        assertEquals("/x/a.mp3", a.path);
        assertTrue(a.saved);
        assertEquals(123, a.size);
        assertEquals(4000, a.position);
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertEquals(CacheItem.Status.QUEUED, loaded.getStatus("b"));

        // A missing file must surface as FileNotFoundException, which callers can tell apart from
        // a damaged file.
        try {
            loaded.load(context, "none.dat", null);
            fail();
        } catch (FileNotFoundException expected) {
            // the loader answers FILE_NOT_FOUND
        }
        // Writes bytes that are not in the map's format, to check that load rejects a foreign file
        // rather than yielding a map.
        try (FileOutputStream out = context.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("<html>".getBytes("UTF-8"));
        }
        try {
            loaded.load(context, "bad.dat", null);
            fail();
        } catch (IOException expected) {
            // The damaged file must fail with a plain IOException, never with
            // FileNotFoundException, so the two cases stay distinct.
            assertFalse(expected instanceof FileNotFoundException);
        }
    }

    @Test
    public void mergeKeepsOwnRecordsUnlessOnlyTheOtherHasTheFile() {
        final AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setPath("a", "/mine/a.mp3");
        mine.setPath("b", "/mine/b.mp3");
        mine.setFlag("b", true);
        final AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setPath("a", "/theirs/a.mp3");
        theirs.setFlag("a", true);
        theirs.setPath("b", "/theirs/b.mp3");
        theirs.setFlag("b", true);
        theirs.setStatus("c", CacheItem.Status.CANCELLED);
        // For a, mine has a path but no saved flag while theirs has both, so theirs wins. For b,
        // both have the file, so mine is kept. c exists only in theirs and is copied in.
        mine.mergeFrom(theirs);
        assertEquals("/theirs/a.mp3", mine.getPath("a"));
        assertEquals("/mine/b.mp3", mine.getPath("b"));
        assertEquals(CacheItem.Status.CANCELLED, mine.getStatus("c"));
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedEntryAndItsFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; each eviction goes through the lambda, which records the key and whether the
        // delete worked.
        final AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + ok));
        final File[] files = new File[3];
        // Real empty files, so the test can see the evicted one actually removed from disk.
        for (int i = 0; i < 3; i++) {
            files[i] = new File(context.getCacheDir(), i + ".mp3");
            assertTrue(files[i].createNewFile());
        }
        map.setPath("0", files[0].getPath());
        map.setPath("1", files[1].getPath());
        // Reading key 0 makes it the most recently used, which leaves 1 as the eldest entry.
        map.getItem("0");
        // The third key overflows capacity 2: key 1 is dropped, its file is deleted and the
        // callback gets "1 true", while keys 0 and 2 stay.
        map.setPath("2", files[2].getPath());
        assertFalse(map.isSaved("1"));
        assertFalse(files[1].exists());
        assertEquals(List.of("1 true"), deleted);
        assertTrue(map.isSaved("0") && files[0].exists() && map.isSaved("2"));
    }

    @Test
    public void downloadReportsProgressByTheCallbacksBufferSize() throws IOException {
        // Port 0 lets the server pick a free port, which getPort reads back.
        final StubServer server = new StubServer(0);
        server.start();
        final File dst = new File(context.getCacheDir(), "d/track.mp3");
        final List<Long> progress = new ArrayList<>();
        final long[] total = new long[1];
        try {
            DownloadEngine.download("http://127.0.0.1:" + server.getPort() + "/tracks/remote.mp3", dst, "audio/*",
                    List.of("text/html"), new DownloadEngine.DownloadCallback() {
                        @Override
                        public int getBufferSize() {
                            return 10000;
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            // List.add always returns true, so this always returns false. The
                            // final length check shows that false lets the download run to the
                            // end, so every report is collected.
                            return !progress.add(progressBytes);
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                            total[0] = totalBytes;
                        }
                    });
        } finally {
            // Stopped in finally, so a failed download does not leave the server running.
            server.stop();
        }
        assertEquals(dst.length(), total[0]);
        // A report after each 10000 bytes or more, then the final one.
        assertTrue(progress.size() > 2);
        // Every report but the last must be at least 10000 bytes past the one before, the first
        // measured from 0. For example, 10240 then 20480 pass, while 10240 then 15000 would fail.
        for (int i = 0; i < progress.size() - 1; i++) {
            assertTrue(progress.get(i) - (i > 0 ? progress.get(i - 1) : 0) >= 10000);
        }
        // The last report must equal the full file length, however little is left after the last
        // full step.
        assertEquals(dst.length(), (long) progress.get(progress.size() - 1));
    }
}
