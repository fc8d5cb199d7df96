package com.ixlerel.dev5820.app713352;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixlerel.dev5820.app713352.Playlist.PlaylistExpander;
import com.ixlerel.dev5820.app713352.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving or expanding a {@link Playlist} on a background thread.
 */
public class Audioplayer_1588357566_aade0131a1_PlaylistManager extends IntentService {
	/**
	 * Written only on the worker thread; static helpers read the status from preferences instead.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile. Nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so every instance and the static getters share one playlist for the whole process.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1588357566_aade0131a1_PlaylistManager() {
		super("Audioplayer_1588357566_aade0131a1_PlaylistManager");
	}

    /**
     * Creates an intent that loads a playlist regardless of its age.
     * @param context the context used to address this intent service
     * @param filename the file name of the playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Max age 0 turns off the age test in load, which applies it only when maxAgeMillis > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588357566_aade0131a1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist
     * @param filename the playlist file name
     * @param maxAgeMillis the max age in milli secs
     * @return the loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist load(final String filename, final long maxAgeMillis) {
        // Null is returned when the file is stale, missing or unreadable, or when the header read
        // was cancelled or failed. In that last case the status is left unchanged here.
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the header is read, so the time spent reading does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the stored timestamp lies in the future. It is treated
                    // as stale, the same as one older than the limit.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        //this playlist is too old and can't be used
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent checks for cancellation, so this call can
						// happen even for a load that ends as CANCELLED_LOADING.
						AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Gets the status of Playlist Manager.
     * @param cw the context wrapper
     * @return the status of Playlist Manager.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name, so only setStatus should write this key.
            result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    public static String getPackagePrefix(){
        // Action and broadcast names are built from this prefix, but the extras use a different
        // literal prefix. Senders and receivers must use these constants rather than retype the
        // strings.
        return "com.ixlerel.dev5820.app713352.Audioplayer_1588357566_aade0131a1.PlaylistManager.";
    }


	/************************************
	 * Launch action intents

	/** IntentService action to load a playlist */
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";

	/** IntentService action to save the current playlist */
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

	/** IntentService action to expand the current playlist */
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";

	/** IntentService action to cancel the action of the intent service */
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	
	/*************************************
	 * Launch action extras

	/** Filename to load or save a playlist to */
	public static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILENAME";
	
	/** Resource identifier for the playlist item files */
    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILES_RES_ID";
	
	/** Resource identifier for the playlist item titles */
    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TITLES_RES_ID";
	
	/** Resource identifier for the playlist item descriptions */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/** Resource identifier for the playlist item track types */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A boolean to determine if the playlist should be saved after expanding.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Carried by the LOADED, EXPANDED and ERROR broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.PLAYLIST_ID";

    /** Max age in millisecs (long) to use for checking if a playlist can be loaded  */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** PlaylistStatus enum */
    public static final String EXTRA_STATUS = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.STATUS";

    /************************************
	 * Broadcast actions

	/** Broadcast action fired after a playlist has been loaded */
	public static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";

    /** Broadcast action fired when a playlist could not be loaded */
    public static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action fired after a playlist has been saved */
	public static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast action fired after a playlist has been expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast action is fired whenever an error happens while loading, saving or expanding a playlist */
    public static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/*************************************
	 * Preferences
	 */

    public static final String PREFS_NAME = "com.ixlerel.dev5820.app713352.Audioplayer_1588357566_aade0131a1.PlaylistManager";
    /**
     * Key inside the PREFS_NAME file. Its value is a PlaylistStatus name.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * A null playlist or a null or empty filename skips the write and is reported as ERROR_SAVING
     * with the given filename.
     */
    private void save(final Playlist playlist, final String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Repeated here because the expand path reaches save with status EXPANDED. onDestroy
            // relies on SAVING to leave a writing loader alone.
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, so onDestroy and a cancel act on the writer from now
            // on.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    ok = true;
                    // The status becomes SAVED before the broadcast, so receivers that call
                    // readStatus see the final state.
                    sendSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!ok) {
            // Must come before the broadcast, because sendErrorBroadcast reads the status field.
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Gets the current Playlist object. Returns null if not available.
     * @return the current Playlist object for this session.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets true if PlaylistManager is currently loading or expanding, false otherwise.
     * @param cw the context wrapper
     * @return true if PlaylistManager is currently loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets true if PlaylistManager is currently expanding, false otherwise.
     * @param cw the context wrapper
     * @return true if PlaylistManager is currently expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets true if PlaylistManager is currently saving or expanding, false otherwise.
     * @param cw the context wrapper
     * @return true if PlaylistManager is currently saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field and the stored value in step. The stored value outlives this service, so a
     * status set during a job stays there if the process dies.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }
    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, which is acceptable on the worker thread. Other
                // components can read the new status as soon as this returns.
                edit.commit();
            }
        }
    }
    /**
     * Broadcasts that a playlist has been saved to disk.
     * @param filename the filename of the playlist that has been saved
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the error status of loading, saving or expanding a playlist.
     * @param filename the filename of the affected playlist, or null
     * @param playlistId the id of the affected playlist, or null
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so callers set the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
	    // A loader is not cancelled while the status is SAVING, so an in-progress write is not
	    // stopped by destroy.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
	        loader.state = PlaylistLoader.LoaderState.CANCELLED;
	    }
	    if (expander != null && (expander.isPending() || expander.isExpanding())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                boolean ok = false;
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = load(filename, maxAgeMillis);
                    // Cancellation is checked only after load returns. A cancelled expander also
                    // marks a load as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        // A cancelled load sends only the ERROR broadcast, never NOT_LOADED.
                        return;
                    } else {
                        if (playlist != null) {
                            ok = true;
                        }
                    }

                    // send notification broadcast
                    if (ok && playlist != null) {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so receivers that call getCurrentPlaylist get
                        // the new playlist.
                        setCurrentPlaylist(playlist);
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistIntent);
                    } else {
                        Intent playlistIntent = new Intent();
                        playlistIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                        // header read was cancelled or failed.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				// Saving always uses the shared current playlist. The intent supplies only the
				// filename.
				final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				save(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				// Must precede the read of currentPlaylist.id on the next line.
				if (currentPlaylist == null) {
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    sendErrorBroadcast(null, null);
				    return;
				}
				final String playlistId = currentPlaylist.id;
                // All four extras must name existing string-array resources. With the default 0,
                // getStringArray throws Resources.NotFoundException.
                final int resFileId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables this. A null filename passes the check, and save
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                boolean ok = false;
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(resFileId);
                            final String[] titles = res.getStringArray(resTitlesId);
                            final String[] descriptions = res.getStringArray(resDescriptionsId);
                            final String[] trackTypes = res.getStringArray(resTrackTypesId);

                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            ok = true;
                        }
                    }
                }

                // A cancelled expansion leaves the current playlist as it was and sends no
                // EXPANDED broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                }

                // send notification broadcast
                if (ok && expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent expandedBroadcastIntent = new Intent();
                    expandedBroadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast so receivers see the expanded playlist.
                    setCurrentPlaylist(expandedPlaylist);
                    expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedBroadcastIntent);

                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so the status moves on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        save(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
				// do nothing here - see #onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. A cancel handled in onHandleIntent
		// would wait until the current job finished.
		if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
	            // Stops the service regardless of other pending start requests.
	            stopSelf();
	        }
		}
	    // Still called for a cancel, so the intent is queued and then ignored by onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	}
}
