/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step is recorded through setStatus, both in
 * a volatile field and in SharedPreferences under "STATUS", so the static helpers can read
 * progress from other components without a service instance. The static loadedPlaylist ties the
 * requests together: a successful load or expand replaces it, and expand and save both read it, so
 * expand needs a prior load. Cancel requests are handled in onStartCommand on the main thread,
 * where they set flags that the worker checks after its long steps.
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

/**
 * Mainly aimed to load and expand playlist data in background without blocking UI thread.
 * Notifies results via broadcast. But also provides synchronous API to get loading status.
 */
public class Audioplayer_1588357518_9458f2da22_PlaylistManager 
    extends IntentService 
{

	/** loads playlist from file */
	private static final String ACTION_LOAD = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.action.LOAD";
	/** expands loaded playlist with resource arrays */
	private static final String ACTION_EXPAND = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.action.EXPAND";
	/** saving playlist to file */
	private static final String ACTION_SAVE = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.action.SAVE";
	/** cancel current operations and stops self */
	private static final String ACTION_CANCEL = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.action.CANCEL";

	/**
	 * Result actions for LocalBroadcastManager; the error broadcast carries the current status
	 * name under EXTRA_STATUS, and may also carry the file name or playlist id.
	 */
	private static final String BROADCAST_ERROR = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * One preference file holds both the "STATUS" key written by saveStatus and the "FILENAME" key
	 * written after a successful save.
	 */
	private static final String PREFERENCES_NAME = "com.ixlerel.dev5820.app713352.Audioplayer_1588357518_9458f2da22.PlaylistManager";
	
	private static final String FILENAME = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILENAME";
	/**
	 * Shares its key with FILENAME, so a single string extra serves as both the load source and
	 * the save target.
	 */
	private static final String EXTRA_FILENAME_TO_SAVE = FILENAME;
	private static final String MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app713352.PlaylistManager.extra.PLAYLIST_ID";

	/** default max age of downloaded playlist before it will be re-downloaded */
	private static final long PLAYLIST_MAX_AGE = AlarmManager.INTERVAL_DAY * 1; // expire after 1 day
		
	/**
	 * Mirrors the persisted "STATUS" value; broadcastError and the not-loaded broadcast read this
	 * field, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a cancel request and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
	/** Sends result broadcasts */
	private LocalBroadcastManager broadcastManager; 

	/** Last loaded or expanded playlist */
	private static Playlist loadedPlaylist;
	
	public Audioplayer_1588357518_9458f2da22_PlaylistManager() {
		super("Audioplayer_1588357518_9458f2da22_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * Creates intent to load playlist without max age check.
	 * @param file filename with playlist data
	 */
	static Intent createLoadIntent(final Context context, final String file) {

		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588357518_9458f2da22_PlaylistManager.class);
		intent.putExtra(FILENAME, file);
		intent.putExtra(MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
		
	}
	
    /**
     * Handles load, expand, save and cancel requests on the worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String file = intent.getStringExtra(FILENAME);
			
			// If the extra is absent, the one-day default applies; createLoadIntent always sends
			// 0.
			long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);
			
			// A null or empty name fails at once with ERROR_LOADING, and no loader is created.
			if (file == null || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null); 
				return;
			}
			// loadFromFile sets the outcome status itself (FRESH, STALE, NOT_FOUND or
			// ERROR_LOADING) and returns null for anything but FRESH.
			final Playlist newPlaylist = loadFromFile(file, maxAgeMilliseconds);
			// Checks the service flag and the cancel state of whichever loader and expander
			// objects are currently held; any one of them being set reports CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null); 
			} else {
					// The not-loaded broadcast passes on the status left by loadFromFile, for
					// example STALE when the file was older than the max age.
					if (newPlaylist == null) {
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistIntent.putExtra(EXTRA_STATUS, status.name());
						playlistIntent.putExtra(FILENAME, file);
						broadcastManager.sendBroadcast(playlistIntent);
						return;
					} else {
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// loadedPlaylist is replaced before the broadcast is sent, so a receiver
						// calling getLoadedPlaylist sees the new playlist.
						loadedPlaylist = newPlaylist;
						playlistIntent.putExtra(FILENAME, file);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId;
			// re-expanding currently loaded playlist
			Playlist currentPlaylist = loadedPlaylist;
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;

				// A missing extra yields resource id 0.
				final int filesResId 		= intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId 		= intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				final int typesResId 		= intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				
				final String file = intent.getStringExtra(EXTRA_FILENAME_TO_SAVE);
				// Saving needs a non-empty file name and the SAVE_AFTER_EXPANDING flag; a null
				// name passes this check, but savePlaylist then reports ERROR_SAVING.
				final boolean willSave = (!"".equals(file) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id); 
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);  
						if (expander != null) {
							final String[] files 		= res.getStringArray(filesResId);
							final String[] titles 		= res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] types 		= res.getStringArray(typesResId);
							
							// The expander starts from the current playlist's arrays, receives the
							// four resource arrays in expand, and build returns a new Playlist,
							// which stays null if no expander ran.
							expander.files = currentPlaylist.files;
							expander.titles = currentPlaylist.titles;
							expander.descriptions = currentPlaylist.descriptions;
							expander.trackTypes = currentPlaylist.trackTypes;
							expanded = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}
				// Checked after expansion, so a cancel that arrives during expand wins over a
				// built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId); 
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(expanded);
					
					// "BROADCAST_PLAYLIST_EXPANDED" as callback
					if (expanded != null) {
						final Intent expandedBroadcastIntent = new Intent();
						expandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
						loadedPlaylist = expanded;
						expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedBroadcastIntent);
					}
					// Saving runs after the expanded broadcast, and savePlaylist moves the status
					// on to SAVED or ERROR_SAVING, which replaces EXPANDED.
					if (willSave)
						savePlaylist(expanded, file);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId); 
				}				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null); 
			}

			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever loadedPlaylist holds; a null playlist or a missing file name ends in
			// ERROR_SAVING and an error broadcast.
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME_TO_SAVE)); 

		} else if (ACTION_CANCEL.equals(action)) {
			// do nothing - canceled at onStartCommand()
		}
		
    } // end onHandleIntent()
    
    /**
     * Cancels current operations and stops self
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel reaches work already
    	// running on the worker; the cancel intent is still queued afterwards and does nothing in
    	// onHandleIntent.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null)
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (expander != null)
    			expander.cancel();
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	// A loader is not cancelled while the status is SAVING; otherwise a loader still loading
    	// or saving, or an expander still pending or expanding, is cancelled as the service goes
    	// away.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (expander != null && (expander.isPending() || expander.isExpanding()))
    		expander.cancel();
    	super.onDestroy();
    }
    
	/**
	 * Needs a non-null playlist and a non-empty file name; on success the name is stored under
	 * "FILENAME", which isPlaylistSaved reads, followed by SAVED and a saved broadcast, while an
	 * invalid argument or an IOException gives ERROR_SAVING and an error broadcast carrying the
	 * name.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// commit writes synchronously, so the name is stored before SAVED is broadcast.
				getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString("FILENAME", filename).commit();
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}

	/**
	 * The age is measured from a clock read taken before loading. With the one-day default of
	 * 86,400,000 ms, a timestamp two hours old gives an age of 7,200,000 and returns FRESH with a
	 * built playlist, while two days old, or a timestamp in the future (negative age), gives STALE
	 * and null. A max age of 0 or less accepts any age.
	 */
	private Playlist loadFromFile(final String file, long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, file);
				// If the loader reports cancelled or failed, no status is set here and null is
				// returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age 	= now - loader.timestamp;
					if (maxAgeMilliseconds <= 0L || (age >= 0L && age <= maxAgeMilliseconds)) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even when the service is not running; it returns UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
				// name.
				status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPreferencesName() {
		return PREFERENCES_NAME;
	}
	
	/**
	 * Updates the field first, then the preference, keeping the in-memory and stored status in
	 * step for both broadcasts and the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		SharedPreferences pref = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastSaved(final String file) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(FILENAME, file);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String failedFile, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it stands, so callers set the failure status before calling
		// this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (failedFile != null)
			intent.putExtra(FILENAME, failedFile);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the static playlist shared with load, expand and save; it is null until one of them
	 * succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks use the persisted status, so they show the last step written by the service and
	 * not whether it is still running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Writing here changes the playlist that a later expand or save request will use.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * True when the file of the last successful save is still there.
	 */
	static boolean isPlaylistSaved(ContextWrapper context) {
		// getFileStreamPath resolves the stored name inside the app's private files directory.
		String file = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString("FILENAME", null);
		return file != null && context.getFileStreamPath(file).exists();
	}
	
}
