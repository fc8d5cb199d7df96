/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file, downloads items into
 * it through the FileDownloader service, and saves or restores it through the AudioCacheSaver and
 * AudioCacheLoader services. Callers act through the public methods or through intents handled in
 * onStartCommand. The helper services report back over LocalBroadcastManager to four receivers
 * registered in onCreate, which update the map and rebroadcast each outcome under
 * AudioCache.broadcast actions. Maps pass between services by name through the static cacheMaps
 * registry, and lastChangeTime against lastSaveTime decides whether a save is needed.
 * savingFileName and loadingFileName stop duplicate saves and loads, pendingDownloads and
 * activeDownloads keep the service in the foreground while downloads run, and onCreate must run
 * before anything else because it sets up the managers and receivers the other methods use.
 */
package com.ixlerel.dev5820.app713352;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio cache service.
 */
@SuppressWarnings("unused")
public class AudioCacheService extends Service implements CacheCallbacks {

	/**
	 * Prefix of the SharedPreferences keys that flag a cache name as gone after a
	 * merge-and-delete. For a name "a" the key is this prefix followed by "a", and when
	 * markedNotFound reads true for it, mergeAndDelete skips that name.
	 */
	final static String AUDIOCACHE_NOT_FOUND_PREFIX = "notfound_";

	/**
	 * Name of the cache file that cacheMap belongs to, empty until the first setCurrentFile.
	 * Downloads are tagged with it, and a result whose tag differs is handled as coming from
	 * another cache.
	 */
	private String currentFileName = "";
	/**
	 * Both timestamps start at 0, so isSaveNeeded stays false until the first change is stamped.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the save in flight. startSaver refuses a second save of the same name until a SAVED,
	 * CANCELLED or ERROR result for it sets this back to "".
	 */
	private String savingFileName;
	/**
	 * Name of the load in flight. loadCacheFile refuses the same name again until the loader
	 * receiver clears it, and CANCELLED results and plain FILE_NOT_FOUND or ERROR results count
	 * only when they name this file.
	 */
	private String loadingFileName;
	/**
	 * A load to run once the current save ends. Each saver outcome starts it and then clears it,
	 * and loadCacheFile or a matching LOADED also clears it.
	 */
	private String pendingLoadFileName = "";

	/**
	 * URIs whose downloads were started or reported as running. The set is created on the first
	 * add and set back to null once the last entry is removed, so null means nothing is pending.
	 */
	private Set<String> pendingDownloads;
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Extra listener that statusBroadcaster calls after broadcasting, when it is not null.
	 */
	private CacheItemListener statusListener;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Counts downloads that raised the foreground notification. Each end result for a pending or
	 * same-file download lowers it, and when it reaches 0 or below it is reset to 0, the cache is
	 * saved if changed and the service leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Static registry of maps by cache name, created on the first put as a ConcurrentHashMap and
	 * shared by every instance of this class. startSaver registers a map here before starting the
	 * saver, and the loader receiver looks up the loaded name here.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Turns the outcome of a delete done by an AudioCacheMap into a broadcast: DELETED when the
	 * file went, otherwise ERROR carrying the unable_to_delete_file message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = (fromUri, toPath, deleted) -> {
		if (deleted) {
			broadcastDeleted(fromUri, toPath);
		} else {
			broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};

	/**
	 * Created with the instance, so a map exists before onCreate. onCreate keeps it unless it is
	 * null or AudioCacheMap.EMPTY, and then attaches statusBroadcaster.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	/**
	 * Gets the size of the cache.
	 *
	 * @return Cache size.
	 */
	static int getDefaultCacheSize () {
		// Fixed size passed to every AudioCacheMap this service creates.
		return 1024;
	}

	/**
	 * The counter is raised before startForeground, so each started download is paired with one
	 * later decrement. Progress updates notify with the same id, so they replace this notification
	 * instead of adding another.
	 */
	private void showForegroundNotification (Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Puts the cache map.
	 *
	 * @param fileName the file name
	 * @param map      the map
	 */
	public static void putCacheMap (String fileName, AudioCacheMap map) {
		// A null or empty name is ignored. A map is stored under the name and replaces any earlier
		// one, while a null map removes the entry, so putCacheMap("a", null) unregisters "a".
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first put, or when nothing is stored under
	 * the name.
	 */
	public static AudioCacheMap getCacheMap (String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Stores true under the prefixed key in the private "AudioCacheService" preferences, and apply
	 * writes it in the background. The method is static and takes a context so the receiver can
	 * pass the outer service.
	 */
	private static void markNotFound (Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putBoolean(AUDIOCACHE_NOT_FOUND_PREFIX + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Skips a null or empty name, a null map, and a name already being saved, so a second request
	 * during a save is dropped rather than queued. The map is registered under the name before
	 * AudioCacheSaver starts as a foreground service with that name in FILENAME. savingFileName is
	 * set so the saver receiver accepts the result.
	 */
	private void startSaver (String fileName, AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cacheMap);
			saveIntent.putExtra("com.ixlerel.dev5820.app713352.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
		}
	}

	/**
	 * If no map is registered for the name, the current map (with loadFile true) or a fresh empty
	 * one is published and a load is started. The loaded result later arrives as LOADED and lands
	 * in the branch below. With loadFile true, entries of the outgoing map are merged into the
	 * found one. With false, they are dropped; setCurrentFile has already saved them under the old
	 * name.
	 */
	private void switchCurrentFile (String fileName, boolean loadFile) {
		AudioCacheMap newCacheMap = getCacheMap(fileName);
		if (newCacheMap == null) {
			// The if has no braces, so only the assignment is conditional; the listener,
			// registration and load below run in both cases.
			if (!loadFile || cacheMap == null)
				cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = AudioCacheService.this.statusBroadcaster;
			putCacheMap(fileName, cacheMap);
			loadCacheFile(fileName);
		} else {
			// A map taken from the registry gets this service's listeners, so its deletes and
			// status changes are reported here.
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = AudioCacheService.this.statusBroadcaster;
			if (loadFile) {
				if (cacheMap != null && newCacheMap != cacheMap) {
					newCacheMap.mergeFrom(cacheMap);
				}
			}
			cacheMap = newCacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Called when the active download count reaches zero and from onDestroy. It saves the current
	 * map under currentFileName only when a change came after the last confirmed save.
	 */
	private void saveCacheIfChanged () {
		if (isSaveNeeded()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Tells listeners that the URI needs no download and gives the path of the local file it
	 * already has.
	 */
	private void broadcastAlreadyInCache (String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * True when an item status changed after the last save finished. statusBroadcaster and the
	 * loader receiver stamp lastChangeTime on each change, and lastSaveTime is stamped only when
	 * the saver reports SAVED for the file in flight.
	 */
	private boolean isSaveNeeded () {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so text and progress set for one notification stay on the builder
	 * until they are set again. Its channel id matches the channel onCreate creates on Android O
	 * and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder () {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Writes the current map under the given name, whichever file that map belongs to.
	 * setCurrentFile calls it with the outgoing name before switching.
	 */
	private void saveCache (String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * The set ignores a URI already present, so adding it both from download and from the
	 * DOWNLOADING result leaves one entry.
	 */
	private void addPendingDownload (String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Ignores a null or empty name and a name already loading. loadingFileName is set before the
	 * loader starts so its results can be matched, and a deferred load of the same name is cleared
	 * because it is now running.
	 */
	final void loadCacheFile (String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.ixlerel.dev5820.app713352.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loadIntent);
			if (fileName.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}

	/**
	 * This setter and the ones below forward to the current map and do nothing when there is none,
	 * as after onDestroy.
	 */
	@Override
	public final void setItemSize (String fromUri, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(fromUri, size);
		}
	}

	@Override
	public final void setItemSizeAndStatus (String fromUri, int size, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setSizeAndStatus(fromUri, size, status);
		}
	}

	@Override
	public final void setItemStatus (String fromUri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	/**
	 * Sent for a finished download by the downloader receiver and for the updater's SAVED result.
	 */
	final void broadcastDownloaded (String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public final void setItemFlag (String fromUri, boolean hasFile) {
		if (cacheMap != null) {
			cacheMap.setFlag(fromUri, hasFile);
		}
	}

	/**
	 * Records the track's playback position. Stamping lastChangeTime lets the next save keep it.
	 */
	public final void setPosition (String fromUri, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(fromUri, position);
			lastChangeTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns true when the URI is already pending, when its cached file still exists, or when a
	 * download was started. Returns false for no map, a null or empty URI, or no network. A second
	 * request for a pending URI returns early, so its autoplay intent is not sent. With overwrite
	 * false and an entry whose file is missing, it falls through to a fresh download.
	 */
	@SuppressWarnings("ConstantConditions")
	public final boolean download (String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPendingDownload(fromUri)) {
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			String toPath;
			if (!overwrite && cacheMap.contains(fromUri)) {
				toPath = cacheMap.getPath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					// The file is there, so a download-and-play plays it now.
					if (autoplay && autoplayIntent != null) {
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ex) {
							// do nothing
						}
					}
					return true;
				}
			}
			if (NetworkUtils.isNetworkAvailable()) {
				// Only a download that starts raises the counter; its result lowers it again.
				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				showForegroundNotification(notification);
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// The mkdirs result is not checked, and a directory that already exists is fine.
				File directory = new File(cacheMap.getDirectory());
				directory.mkdirs();
				// The temp path is stored as the entry's path first, and TO_PATH then reads it
				// back from the map.
				toPath = cacheMap.getTempPath(fromUri);
				cacheMap.setPath(fromUri, toPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY", autoplay);
				// The tag lets the downloader receiver tell whether a result belongs to the map
				// that is current when the result arrives.
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.OVERWRITE", false);
				ArrayList<String> badContentTypes = new ArrayList<>();
				badContentTypes.add("text/html");
				intent.putStringArrayListExtra("com.ixlerel.dev5820.app713352.extra.UNACCEPTABLE_MIME_TYPES", badContentTypes);
				startService(intent);
				// Marked pending after the start request, so from here on a repeat call returns
				// true at once.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "" when there is no map.
	 */
	@Override
	public final String getCacheDirectory () {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	final void broadcastDeleted (String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, used for failed loads and saves and
	 * for download errors that carry no message.
	 */
	final void broadcastError () {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.ixlerel.dev5820.app713352.extra.FILE", "");
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Requests a load of another cache file with MERGE_AND_DELETE set, skipping an empty name, the
	 * current name and names flagged not found. The loader receiver then folds that file's map
	 * into the current one and deletes the file. fileName must not be null.
	 */
	public final void mergeAndDelete (String fileName) {
		if (fileName.length() > 0 && !markedNotFound(fileName) && !fileName.equals(currentFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.ixlerel.dev5820.app713352.extra.FILENAME", fileName);
			intent.putExtra("com.ixlerel.dev5820.app713352.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/**
	 * Error with a readable message for one URI, passed in FILE.
	 */
	final void broadcastErrorMessage (String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: with current "a" and a call for "b", the map is registered as "a" and a save of "a"
	 * starts; then "b" is taken from the registry or a fresh map is made, registered as "b" and
	 * loaded. When no name was set yet, the switch passes true, so entries gathered so far carry
	 * into the new file's map. Repeating the current name does nothing, and with no map the switch
	 * runs without a save. fileName must not be null.
	 */
	public final void setCurrentFile (String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchCurrentFile(fileName, true);
					return;
				}
				putCacheMap(currentFileName, cacheMap);
				saveCache(currentFileName);
			}
			switchCurrentFile(fileName, false);
		}
	}

	/**
	 * Reads the flag set by markNotFound; false for an empty name or a name never flagged.
	 */
	private boolean markedNotFound (String fileName) {
		if (fileName.length() > 0) {
			SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				return sp.getBoolean(AUDIOCACHE_NOT_FOUND_PREFIX + fileName, false);
			}
		}
		return false;
	}

	/**
	 * False while nothing is pending or for a null URI.
	 */
	final boolean isPendingDownload (String fromUri) {
		return pendingDownloads != null
				&& fromUri != null
				&& pendingDownloads.contains(fromUri);
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean downloadFile (String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader as its
	 * CANCEL action, and status and counters change only when its CANCELLED result arrives.
	 */
	public final void cancelDownload (String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(fromUri);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.ixlerel.dev5820.app713352.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true whenever the map has an entry with a local path for the URI. The
	 * entry is kept, with its flag cleared and status set back to READY. An existing file is
	 * deleted in the background and the outcome is broadcast. A file already missing is reset at
	 * once with no broadcast.
	 */
	public final boolean deleteFile (final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (cacheMap.contains(fromUri)) {
				final String path = cacheMap.getPath(fromUri);
				// An entry with a null or empty path is left unchanged, yet true is still
				// returned.
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file != null && file.exists()) {
						// cacheMap is read when the callback runs, so after a file switch the
						// reset lands on whichever map is current at that time.
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onDeleted (boolean success) {
								if (success) {
									cacheMap.setFlag(fromUri, false);
									cacheMap.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						cacheMap.setFlag(fromUri, false);
						cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * With no map, this getter and the ones below return CacheItem.empty(), false or "" instead of
	 * null.
	 */
	@Override
	public final CacheItem getItem (String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean isItemSaved (String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isSaved(fromUri);
		}
		return false;
	}

	@Override
	public final boolean isCached (String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		}
		return false;
	}

	@Override
	public final String getFilePath (String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getPath(fromUri);
		}
		return "";
	}

	@Override
	public final String getItemName (String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getName(fromUri);
		}
		return "";
	}

	/**
	 * Sent after a load or a merge-and-delete has been applied to the current map.
	 */
	final void broadcastLoaded (String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a load or save in flight was cancelled.
	 */
	final void broadcastCancelled (String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached as the status listener of each map the service adopts. Each status change stamps
	 * lastChangeTime, so the next save-if-changed writes the map, and is then broadcast as
	 * STATUS_CHANGE with the enum name and the URI.
	 */
	private final CacheItemListener statusBroadcaster = (fromUri, status) -> {
		lastChangeTime = System.currentTimeMillis();
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.STATUS", status.name());
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
		if (statusListener != null) {
			statusListener.onStatusChanged(fromUri, status);
		}
	};

	/**
	 * Applies AudioCacheLoader results. A plain LOADED is used only while its name is still
	 * current, so one for a file switched away from is ignored. MERGE_AND_DELETE results fold
	 * another file into the current one instead.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedFileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
				if (loadedFileName != null && loadedFileName.length() > 0) {
					if (intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.MERGE_AND_DELETE", false)) {
						boolean merge = false;
						// Example: with current "b" and a merge of "a", the registered map for "a"
						// takes the current entries, becomes cacheMap and is registered as "b".
						// Then "a" is deleted, flagged and unregistered, so a later
						// mergeAndDelete("a") does nothing.
						if (!loadedFileName.equals(currentFileName)) {
							AudioCacheMap loadedMap = getCacheMap(loadedFileName);
							if (loadedMap != null) {
								loadedMap.deleteListener = deleteListener;
								loadedMap.statusListener = statusBroadcaster;
								if (loadedMap != cacheMap && cacheMap != null) {
									loadedMap.mergeFrom(cacheMap);
								}
								cacheMap = loadedMap;
								putCacheMap(currentFileName, cacheMap);
								merge = true;
							}
						}
						if (merge) {
							// getFileStreamPath resolves the name in the app's private files
							// directory, and the deletion result is not used.
							File fileToDelete = getFileStreamPath(loadedFileName);
							final String toPath = fileToDelete.getAbsolutePath();
							if (fileToDelete.exists()) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onDeleted (boolean success) {
									}
								}).execute(toPath);
							}
							// Flagging the name stops later mergeAndDelete calls from requesting
							// it again.
							markNotFound(AudioCacheService.this, loadedFileName);
							if (loadedFileName != null && loadedFileName.length() > 0 && cacheMaps != null) {
								cacheMaps.remove(loadedFileName);
							}
							merge = true;
						}
						if (merge) {
							// Stamping lastChangeTime makes the next save-if-changed write the
							// merged map under the current name.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedFileName);
						}
					} else if (loadedFileName.equals(currentFileName)) {
						// The name is now registered, so switchCurrentFile takes its found branch
						// and merges the outgoing map's entries in.
						switchCurrentFile(loadedFileName, true);
						if (loadedFileName.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loadedFileName);
						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
				// Only a cancel of the load in flight is passed on.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
				// A file missing during merge-and-delete is only flagged, so it is not requested
				// again. A missing file for a plain load reports an error and leaves the current
				// map in place.
				if (intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
				// Errors from merge-and-delete loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheSaver results, only for the name in savingFileName. Each outcome clears
	 * that name, which allows the next save, and starts any deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Stamping here, when the saver confirms, is what makes isSaveNeeded false
					// again.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.ixlerel.dev5820.app713352.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCacheFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCacheFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadCacheFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * tagged with another cache name. SAVED sends the autoplay intent when asked and broadcasts
	 * DOWNLOADED; CANCELLED and ERROR only settle the pending set and the counter.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.PATH");
					if (intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {
								// do nothing
							}
						}
					}
					// Only a download this service counted lowers activeDownloads; any other gets
					// just the broadcast.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							// The save runs as the last download ends, before the service leaves
							// the foreground, and stopForeground(true) also removes the
							// notification.
							saveCacheIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader results. A result is applied to cacheMap when it is tagged with the
	 * current name or its URI is saved in the current map. For example, a download started under
	 * "a" that finishes after a switch to "b" is applied only if "b" holds that URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive (Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.AUDIO_CACHE_FILENAME");
			// sameFile is worked out once from the tag and used by every branch below.
			boolean sameFile = fileName != null && fileName.equals(currentFileName);
			if ("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFile || cacheMap.isSaved(fromUri)) {
						String toPath = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Added here as well, so a download reported as running counts as pending
						// even when download in this instance did not start it.
						addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFile || cacheMap.isSaved(fromUri)) {
						String toPath = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH");
						cacheMap.setFlag(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ex) {
									// do nothing
								}
							}
						}
						// Read before the removal below, because the removal would make
						// isPendingDownload false.
						boolean pending = sameFile || isPendingDownload(fromUri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (pending) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
					// For a download tagged with another cache name, AudioCacheUpdater is started
					// with SET_DOWNLOADED, every downloader extra, the name, KEY and PATH. This
					// runs even when the result was also applied to the current map above, and its
					// result comes back to AudioCacheUpdaterReceiver.
					if (!sameFile) {
						String toPath = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty()
								&& fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							Intent updateIntent = new Intent("com.ixlerel.dev5820.app713352.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.ixlerel.dev5820.app713352.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.ixlerel.dev5820.app713352.extra.KEY", fromUri);
							updateIntent.putExtra("com.ixlerel.dev5820.app713352.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFile || cacheMap.isSaved(fromUri)) {
						long progressBytes = intent.getLongExtra("com.ixlerel.dev5820.app713352.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev5820.app713352.extra.TOTAL_BYTES", 0);
						// The last path segment of TO_PATH becomes the title,
						// for example "/x/y/song.mp3" gives "song.mp3". A backslash is used only
						// when the path has no '/', so "x\song.mp3" also gives "song.mp3".
						String toPath = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH");
						String fileTitle = "";
						if (toPath != null) {
							fileTitle = toPath;
							int slashIndex = fileTitle.lastIndexOf('/');
							if (slashIndex < 0) {
								slashIndex = fileTitle.lastIndexOf('\\');
							}
							if (slashIndex >= 0) {
								fileTitle = fileTitle.substring(slashIndex + 1);
							}
						}
						// Uses the same id as startForeground, so the foreground notification is
						// replaced by one with a determinate bar; the byte counts are cast to int
						// for setProgress.
						Notification notification = getNotificationBuilder()
								.setContentText(fileTitle)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFile || cacheMap.isSaved(fromUri)) {
						// The item is marked CANCELLED, and the counter is lowered only for a
						// same-file or pending download.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						if (sameFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (sameFile || cacheMap.isSaved(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
						// A message from the downloader is forwarded with the URI; without one,
						// the generic error is sent.
						String message = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.ixlerel.dev5820.app713352.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.ixlerel.dev5820.app713352.extra.ERROR_MESSAGE", message);
							errorIntent.putExtra("com.ixlerel.dev5820.app713352.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (sameFile || isPendingDownload(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind (Intent intent) {
		// Each bind returns a new ServiceBinder constructed with this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind (Intent intent) {
		// true so that onRebind is called for later binds
		return true;
	}

	@Override
	public void onCreate () {
		// The broadcast and notification managers are set before any receiver is registered. Each
		// receiver is registered only when its field is null, so a repeat call adds no second
		// registration, and savingFileName and loadingFileName start as "" together with their
		// receivers.
		super.onCreate();
		// Sets AudioCacheMap's static directory to the "audio" folder under the app cache
		// directory.
		AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelName = getString(R.string.audio_manager_notification_channel);
			String channelId = "audio_cache";
			// Low importance, with lights, vibration and badge off and hidden on the lock screen,
			// for the download progress notification.
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = statusBroadcaster;
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app713352.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy () {
		// Once the receivers are removed, no result reaches the map being torn down, and no
		// receiver is left to hear from the save started below. The listeners are then detached
		// and cacheMap is nulled, which turns the public methods into no-ops.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCacheIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory () {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Dispatches intent actions to the public methods; START and SET_ITEM only make sure the
		// service is running. SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name
		// is given, and SAVE_CACHE with ONLY_IF_CHANGED saves only when isSaveNeeded. The intent
		// and its action must not be null.
		String action = intent.getAction();
		if (action.equals("com.ixlerel.dev5820.app713352.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.ixlerel.dev5820.app713352.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			if (!intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.ONLY_IF_CHANGED", false) || isSaveNeeded()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.ixlerel.dev5820.app713352.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadCacheFile(fileName);
		} else if (action.equals("com.ixlerel.dev5820.app713352.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.ixlerel.dev5820.app713352.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev5820.app713352.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixlerel.dev5820.app713352.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
			deleteFile(fromUri);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved (Intent rootIntent) {
		// Only the default behaviour, so removing the task starts no save here.
		super.onTaskRemoved(rootIntent);
	}
}
