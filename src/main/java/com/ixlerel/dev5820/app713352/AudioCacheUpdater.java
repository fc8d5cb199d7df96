package com.ixlerel.dev5820.app713352;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Holds the flag of the current load or save. CANCEL and onDestroy call start() on it. The
	 * worker keeps its own reference, as onDestroy clears this one on the main thread.
	 */
	private volatile Startable task;
	
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;
	private boolean foreground;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Both reply helpers copy the request's extras. A null request, or one without extras, sends
	 * the bare action.
	 */
	private void sendCancelledBroadcast(Intent request) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (request != null && request.getExtras() != null)
			i.putExtras(request.getExtras());
		broadcastManager.sendBroadcast(i);
	}
	
	private void sendErrorBroadcast(Intent request) {
		Intent i = new Intent();
		i.setAction("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		if (request != null && request.getExtras() != null)
			i.putExtras(request.getExtras());
		broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		final Context context = this;

		broadcastManager = LocalBroadcastManager.getInstance(context);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					channelId,
					context.getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);

			notificationManager.createNotificationChannel(notificationChannel);
		}
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent
	 *            The value passed to {@link
	 *            Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every outcome that has already sent a reply breaks out here. Falling to the end of the
		// SET_DOWNLOADED branch means ERROR.
		handle:
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app713352.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.AUDIO_CACHE_FILENAME");
				if (filename != null && filename.length() > 0) {
					String key = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.KEY");
					if (key != null && key.length() > 0) {
						String path = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.PATH");
						// Filename, key and path must all be non-empty. Any missing one falls
						// through to the ERROR broadcast.
						if (path != null && path.length() > 0) {
							// The existing map is loaded first so the update keeps the other
							// entries.
							AudioCacheMap cacheMap = new AudioCacheMap();
							Startable task = new CancelFlag();
							this.task = task;
							try {
								cacheMap.load(this, filename, task);
								// If the load was cancelled, the service replies CANCELLED and
								// skips the save, so the file is not written.
								if (task.isRunning()) {
									sendCancelledBroadcast(intent);
									this.task = null;
									break handle;
								}
								this.task = null;
							} catch (FileNotFoundException e) {
								// no saved cache file yet
							} catch (IOException e) {
								e.printStackTrace();
								// Any read failure other than a missing file sends ERROR and skips
								// the update.
								sendErrorBroadcast(intent);
								this.task = null;
								break handle;
							}
							// update the cache map
							cacheMap.setPath(key, path);
							// The entry's path, cached flag and DOWNLOADED status are all set
							// before anything is saved.
							cacheMap.setFlag(key, true);
							cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
							// save cache
							if (filename != null && filename.length() > 0) {
								// A new flag guards the save separately from the load.
								task = new CancelFlag();
								this.task = task;
								try {
									cacheMap.save(this, filename, task);
									if (task.isRunning()) {
										sendCancelledBroadcast(intent);
										break handle;
									} else {
										this.task = null;
										Intent i = new Intent();
										i.setAction("com.ixlerel.dev5820.app713352.AudioCacheUpdater.broadcast.SAVED");
										i.addCategory(Intent.CATEGORY_DEFAULT);
										if (intent != null)
											i.putExtras(intent.getExtras());
										broadcastManager.sendBroadcast(i);
										break handle;
									}
								} catch (IOException e) {
									// An IOException during the save drops out of the nested
									// blocks to the ERROR broadcast below.
									e.printStackTrace();
								}
							}
						}
					}
				}
				sendErrorBroadcast(intent);
			} else if ("com.ixlerel.dev5820.app713352.AudioCacheUpdater.action.CANCEL".equals(action)) {
				
			}
		}

		// The foreground state is left after each request. onStartCommand enters it again for the
		// next one.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final Context context = this;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
				.setContentTitle(context.getString(R.string.audio_notification_saving))
				.setContentText("")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(R.drawable.ic_save_white_24dp)
				.setShowWhen(false)
				.build();

				foreground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			if (action != null) {
				// This runs on the main thread so it can reach a load or save running in
				// onHandleIntent.
				if (action.equals("com.ixlerel.dev5820.app713352.AudioCacheUpdater.action.CANCEL")) {
					final Startable task = this.task;
					if (task != null)
						task.start();
					stopForeground(true);
					foreground = false;
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Signals any load or save still in progress before super.onDestroy() ends the worker
		// thread.
		if (task != null) {
			task.start();
			task = null;
		}
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
		
		super.onDestroy();
	}
	
}
