/*
 * Runs playlist work (load, expand, save) on the IntentService worker thread, one action intent at
 * a time, and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in
 * the instance field and in SharedPreferences, so the static helpers can answer without a service
 * instance. A load reads a file through Playlist.PlaylistLoader, drops it if too old, builds it,
 * notifies AudioService and stores it in the static currentPlaylist. Expand needs that stored
 * playlist, combines it with four string-array resources through Playlist.PlaylistExpander,
 * replaces it with the result and may save it. Save writes the stored playlist. Cancel arrives on
 * the main thread in onStartCommand and sets flags that the worker checks after each step.
 */
package com.ixlerel.dev5820.app713352;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588357248_65449f3622_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file and key that hold the name of the last PlaylistStatus written by
     * setStatus.
     */
    private static final String PREFS_NAME = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Incoming actions are LOAD, EXPAND, SAVE and CANCEL; the broadcast actions below them are the
     * outcomes sent through broadcastManager.
     */
    private static final String ACTION_LOAD = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.ixlerel.dev5820.app713352.Audioplayer_1588357248_65449f3622.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both in incoming action intents and in the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private LocalBroadcastManager broadcastManager;   // Provides access to local broadcasts.
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
     * is never reset, so later intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the stored status; broadcastError and the not-loaded broadcast read it, so
     * the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Assume so, until we know.
    /**
     * Static, so it outlives a single service instance; LOAD and EXPAND replace it only on
     * success, setCurrentPlaylist sets it directly, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
     * worker is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audioplayer_1588357248_65449f3622_PlaylistManager() {
        super("Audioplayer_1588357248_65449f3622_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as no age limit; without the extra,
     * onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588357248_65449f3622_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null with the status left as STALE, NOT_FOUND, ERROR_LOADING,
     * or still LOADING when the loader reports cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before the load, so the age is measured against the moment the request
            // started.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                final long realAge = now - playlistLoader.timestamp;
                // A max age of 0 or less skips the check; a timestamp in the future (negative age)
                // also counts as stale. Example: max age 86,400,000 ms and a timestamp 90,000,000
                // ms old gives STALE and null.
                if (maxAgeMillisecs > 0 && (realAge < 0 || realAge > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.build(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent sends the loaded
                // broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been written yet. A stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The name this class passes to getSharedPreferences.
     */
    public static String getPreferencesName() {
        return PREFS_NAME;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * An empty or null filename or a null playlist fails at once with ERROR_SAVING; otherwise the
     * status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the stored value in step; the static helpers read only the stored value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent saved = new Intent();
        saved.setAction(ACTION_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and readers such as isExpanding see it.
     */
    private void writeStatus(String statusKey, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the failure status first;
     * filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so it works from any ContextWrapper; the same
     * holds for the two helpers below.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, since every broadcast method
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While saving, the loader is left alone so the write can finish; an expander that is pending
     * or expanding is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // Don't cancel saving.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                } else if (playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so isLoadingOrExpanding is true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

            // An empty or null filename fails without any load attempt.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Do the load.
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Stop if loading was cancelled meanwhile.
            if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Fetch was good. We have a playlist. Report it.
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent loaded = new Intent();
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only here, so a failed or stale load keeps the previous playlist.
                    currentPlaylist = loadedPlaylist;
                    loaded.putExtra(EXTRA_FILENAME, filename);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
                return;
            }

            // Could not load; report the status set by loadPlaylist(...).
            final Intent notLoaded = new Intent();
            notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            notLoaded.putExtra(EXTRA_STATUS, status.name());
            notLoaded.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoaded);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change the
            // playlist mid-expansion.
            final Playlist loadedPlaylist = currentPlaylist;
            // We need a loaded playlist.
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            final String loadedPlaylistId = loadedPlaylist.id;
            // All four ids must be supplied; 0 is no valid resource id, so getStringArray would
            // throw Resources.NotFoundException for a missing one.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Needs the flag to be true and the filename not to be ""; a null filename passes this
            // test and savePlaylist then ends with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(saveFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Were we canceled meanwhile?
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            } else {
                // We need some androidified resources.
                final Resources resources = getResources();
                if (resources != null) {
                    // Create the expander.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                            loadedPlaylist.title);

                    if (playlistExpander != null) {
                        final String[] fileNames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Transfer available details.
                        playlistExpander.description = loadedPlaylist.description;
                        playlistExpander.publisher = loadedPlaylist.publisher;
                        playlistExpander.author = loadedPlaylist.author;
                        playlistExpander.category = loadedPlaylist.category;

                        // Do the expansion.
                        playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Stop if expanding was cancelled meanwhile.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
                return;
            }

            if (playlist != null) {
                // Expansion succeeded.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent expanded = new Intent();
                    expanded.setAction(ACTION_PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                }
                // Runs on the same worker thread, so the status moves EXPANDED, SAVING, then SAVED
                // or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFilename);
                }
            } else {
                // Expansion failed.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here. Cancels are handled separately in onStartCommand(...)
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Abort as soon as we can.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
