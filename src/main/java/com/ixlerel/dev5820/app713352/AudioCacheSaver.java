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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Flag for the save in progress. A CANCEL request or onDestroy calls start() on it, and
	 * isRunning() after the save picks CANCELLED or SAVED. The worker keeps its own reference, as
	 * onDestroy clears this one on the main thread.
	 */
	private volatile Startable task;
	
	/**
	 * AudioCacheUpdater uses the same channel and notification id, so the two services share one
	 * notification slot.
	 */
	private static String channelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	private LocalBroadcastManager broadcastManager;
	private boolean foreground;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		Context context = this;

		broadcastManager = LocalBroadcastManager.getInstance(context);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// NotificationChannel exists only from API 26. Creating an existing channel id again keeps
		// the user's settings.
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
	
	@Override
	public void onDestroy() {
		// Signals any save still in progress before super.onDestroy() ends the worker thread.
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
		String filename = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FILENAME");
		boolean error = true;
		Intent i;

		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		// Nothing is saved unless a cache map is registered and the filename is non-empty.
		// Otherwise error stays true and only ERROR is sent.
		if (cacheMap != null && filename != null && filename.length() > 0) {
			final Startable task = new CancelFlag();
			this.task = task;
			try {
				cacheMap.save(this, filename, task);
				error = false;
				// If the flag reports isRunning() after the save, the save counts as cancelled and
				// CANCELLED is sent instead of SAVED.
				if (task.isRunning()) {
					i = new Intent();
					i.setAction("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.CANCELLED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Each reply carries the request's extras so receivers can tell which file it
					// concerns.
					if (intent != null)
						i.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(i);
				} else {
					i = new Intent();
					i.setAction("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
						i.putExtras(intent.getExtras());
					broadcastManager.sendBroadcast(i);
				}
			} catch (IOException e) {
				// error stays true here, so an IOException ends in an ERROR broadcast.
				e.printStackTrace();
			}
		}
		if (error) {
			i = new Intent();
			i.setAction("com.ixlerel.dev5820.app713352.AudioCacheSaver.broadcast.ERROR");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null && intent.getExtras() != null)
				i.putExtras(intent.getExtras());
			broadcastManager.sendBroadcast(i);
		}

		// The foreground state is left after each request. The next onStartCommand enters it
		// again.
		if (foreground) {
			stopForeground(true);
			foreground = false;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final Context context = this;

			// On API 26 and above, every started request puts the service in the foreground with a
			// low-importance notification.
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
				// This runs on the main thread while onHandleIntent may still be saving, so it can
				// reach the live task.
				if (action.equals("com.ixlerel.dev5820.app713352.AudioCacheSaver.action.CANCEL")) {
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

}
