/*
 * Serves cache-file load requests one at a time on the IntentService's worker thread, while cancel
 * requests act from the main thread. onHandleIntent builds a fresh map, registers a CancelFlag in
 * the shared task field and loads into that map. onStartCommand and onDestroy raise whichever flag
 * is current, and after the load the flag decides which reply goes out. Replies go through
 * LocalBroadcastManager, so only receivers inside this app get them.
 */
package com.ixlerel.dev5820.app713352;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a saved cache file on a worker thread. The request carries FILENAME and, for a merge,
 * MERGE_AND_DELETE. A loaded map is published with AudioCacheService.putCacheMap under the file
 * name before LOADED is sent; FILE_NOT_FOUND, CANCELLED and ERROR publish nothing. Every reply
 * carries the request's extras so receivers can tell which file it concerns.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Flag of the load in progress. A CANCEL request or onDestroy raises it; isRunning() after
     * the load picks CANCELLED over LOADED.
     */
    private volatile Startable task;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signals any load still in progress before super.onDestroy() ends the worker thread.
        final Startable running = task;
        if (running != null) {
            running.start();
            task = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || "com.ixlerel.dev5820.app713352.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            // A cancel request was handled in onStartCommand; there is nothing to load.
            return;
        }
        final String filename = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
        if (filename == null || filename.length() == 0) {
            sendReply("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.ERROR", intent);
            return;
        }
        // Each request loads into its own map of the default size, so entries beyond that size are
        // trimmed during the load and their files deleted.
        final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        final Startable flag = new CancelFlag();
        // The flag is stored before the load starts, so a CANCEL that arrives on the main thread
        // during load() finds it.
        task = flag;
        try {
            cacheMap.load(this, filename, flag);
            // A cancelled load may hold only part of the file, so its map is discarded rather than
            // published.
            if (flag.isRunning()) {
                sendReply("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.CANCELLED", intent);
            } else {
                AudioCacheService.putCacheMap(filename, cacheMap);
                sendReply("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.LOADED", intent);
            }
        } catch (FileNotFoundException e) {
            sendReply("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            e.printStackTrace();
            sendReply("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.ERROR", intent);
        } finally {
            // onDestroy may already have cleared the field, so only this request's own flag is
            // removed.
            if (task == flag) {
                task = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.ixlerel.dev5820.app713352.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent may still be loading, so it can reach
            // the live flag.
            final Startable running = task;
            if (running != null) {
                running.start();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, which ignores it. A
        // cancel that arrives while nothing is running therefore has no effect on later loads.
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendReply(String action, Intent request) {
        final Intent reply = new Intent();
        reply.setAction(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        if (request != null && request.getExtras() != null) {
            // Copying the request's extras lets a receiver match the reply to its FILENAME and see
            // MERGE_AND_DELETE.
            reply.putExtras(request.getExtras());
        }
        broadcastManager.sendBroadcast(reply);
    }
}
