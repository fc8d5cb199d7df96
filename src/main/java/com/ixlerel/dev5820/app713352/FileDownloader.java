/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. onStartCommand runs
 * on the main thread before a request is queued and handles cancel requests there. A cancel for
 * the address now downloading flags the running transfer, and a cancel for any other address is
 * stored in queuedCancels until the worker reaches that request. onHandleIntent reads the extras
 * and calls downloadFile, which holds a Wi-Fi lock and passes the transfer to DownloadEngine with
 * a BroadcastProgressListener. The engine can learn of a cancel through that listener's onProgress
 * result.
 */
package com.ixlerel.dev5820.app713352;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
	/**
	 * Set by a matching cancel or by onDestroy; after the transfer returns, it makes
	 * onHandleIntent send CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Address of the request the worker is handling; onStartCommand compares cancel addresses
	 * against it.
	 */
	private volatile String fromUri;
	/**
	 * TIMESTAMP extra of the current request, 0 when absent; used to ignore cancels older than
	 * this request.
	 */
	private volatile long timestamp;
	/**
	 * Cancel timestamps of queued requests, by address; written on the main thread, read by the worker.
	 */
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<>();
	
	/**
	 * Set in onCreate, so every broadcast reaches only receivers registered with
	 * LocalBroadcastManager in this process.
	 */
	LocalBroadcastManager broadcastManager;
	
	public FileDownloader()
	{
		super("FileDownloader");
	}
	
	/**
	 * Returns the destination file on success, or when an existing file is kept. Returns null for
	 * a null address or path, and after an IOException once ERROR has been broadcast. If toPath is
	 * a directory, the file name is guessed from the address, so an address ending in
	 * /files/report.pdf saves as report.pdf inside that directory.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent)
	{
		if (fromUri == null || toPath == null)
			return null;

		File dstFile = new File(toPath);
		
		if (dstFile.isDirectory())
		{
			String fileName = URLUtil.guessFileName(fromUri, null, null);
	        
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
	        
			dstFile = new File(dstFile, fileName);
		}
		
		// With overwrite off, an existing file counts as done without any transfer, and the caller
		// still broadcasts DOWNLOADED for it.
		if (!overwrite && dstFile.exists())
			return dstFile;
		
		WifiManager.WifiLock wifiLock = 
			((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
			.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		
		try
		{
			if (wifiLock != null)
			{
				// With reference counting off, the single release in finally frees the lock
				// however many times it was acquired.
				wifiLock.setReferenceCounted(false);
				try
				{
					// A failure to acquire is only logged, so the download goes ahead without the
					// lock.
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}
			
			final String downloadingPath = dstFile.getAbsolutePath();
			
			// DOWNLOADING carries the request's extras plus the final absolute path, which differs
			// from TO_PATH when a file name was guessed.
			Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (requestIntent != null)
				intent.putExtras(requestIntent.getExtras());
			intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
			intent.putExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH", downloadingPath);
			broadcastManager.sendBroadcast(intent);
			
			// Kept in a field so onStartCommand and onDestroy can flag it from the main thread; it
			// gets its own copy of the request intent.
			progressListener = new BroadcastProgressListener(fromUri, new Intent(requestIntent));
			DownloadEngine.download(fromUri, dstFile, acceptHeader, unacceptableMimeTypes, progressListener);
			// Returned even after a cancel; onHandleIntent checks the cancelled flag before it
			// uses this result.
			return dstFile;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), requestIntent);
		}
		finally
		{
			// Runs on every exit, including exceptions that are not caught here, so the lock is
			// not left held.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		
		return null;
	}
	
	/**
	 * Copies the request's extras first, so the FROM_URI put afterwards overrides any value they
	 * carried.
	 */
	private void sendCancelled(String fromUri, Intent requestIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null && requestIntent.getExtras() != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void sendError(String fromUri, String error, Intent requestIntent)
	{
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null && requestIntent.getExtras() != null)
			intent.putExtras(requestIntent.getExtras());
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev5820.app713352.extra.ERROR_MESSAGE", error);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Both flags are set so that onProgress reports cancellation at its next call and
		// onHandleIntent sends CANCELLED.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A cancel request was handled in onStartCommand; there is nothing to download.
		if ("com.ixlerel.dev5820.app713352.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		// A cancel of an earlier download does not carry over to this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.ixlerel.dev5820.app713352.extra.TIMESTAMP", 0);
		// remove consumes the stored cancel, so it applies to one request only. Example: a stored
		// cancel at 500 drops a request stamped 400 but not one stamped 600, and a zero on either
		// side always drops it.
		final Long cancelTimestamp = fromUri != null ? queuedCancels.remove(fromUri) : null;
		if (cancelTimestamp != null && (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp))
			return;
		final String toPath = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev5820.app713352.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is missing.
		final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5820.app713352.extra.OVERWRITE", true);
				
		if (fromUri == null || toPath == null)
		{
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		
		File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		
		// Checked before the result, because downloadFile returns the file even when the transfer
		// was cancelled.
		if (cancelled)
		{
			sendCancelled(fromUri, intent);
			return;
		}

		if (result != null)
		{
			final String downloadedPath = result.getAbsolutePath();
			
			Intent downloadedIntent = new Intent();
			downloadedIntent.setAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.DOWNLOADED");
			downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
				downloadedIntent.putExtras(intent.getExtras());
			downloadedIntent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
			downloadedIntent.putExtra("com.ixlerel.dev5820.app713352.extra.TO_PATH", downloadedPath);
			broadcastManager.sendBroadcast(downloadedIntent);
		}
	}
	
	/**
	 * Replaced for each download and read from the main thread, hence volatile.
	 */
	volatile BroadcastProgressListener progressListener;
	
	final class BroadcastProgressListener implements DownloadEngine.DownloadCallback
	{
		private String fromUri;
		private long totalBytes;
		private Intent requestIntent;
		volatile boolean cancelled;
		
		BroadcastProgressListener(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			requestIntent = intent;
		}

		// 5% of the total size, but at least 2 MB
		@Override
		public final int getBufferSize()
		{
			// Example: a 100 MB total gives 5 MB, but a 10 MB total gives 0.5 MB, so the 2 MB
			// floor (2097152 bytes) applies; before setTotalBytes is called the total is 0 and the
			// floor applies too.
			return Math.max((int)(0.05*totalBytes), 2 * 1024 * 1024);
		}
		
		// Reports progress and returns whether the download was cancelled
		@Override
		public final boolean onProgress(long progressBytes)
		{
			// Once cancelled, no further PROGRESS broadcasts are sent.
			if (!cancelled)
			{
				Intent intent = new Intent();
				intent.setAction("com.ixlerel.dev5820.app713352.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null)
					intent.putExtras(requestIntent.getExtras());
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI", fromUri);
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.ixlerel.dev5820.app713352.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
		
		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}
	
	/**
	 * Handles cancel requests before super queues the intent; cancel intents are still queued, and
	 * onHandleIntent skips them.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (action != null && action.equals("com.ixlerel.dev5820.app713352.FileDownloader.action.CANCEL"))
			{
				String cancelUri = intent.getStringExtra("com.ixlerel.dev5820.app713352.extra.FROM_URI");
				
				long cancelTimestamp = intent.getLongExtra("com.ixlerel.dev5820.app713352.extra.TIMESTAMP", 0);
				// A cancel request older than the current download is ignored
				boolean timestampMatches = 
					cancelTimestamp == 0 || 
					timestamp == 0 ||
					cancelTimestamp >= timestamp;
				
				// A null address cancels whatever is running. A matching address cancels only if
				// its timestamp passes: with the current download stamped 1000, a cancel stamped
				// 900 is ignored, while one stamped 0 or 1000 cancels. An empty address, or a
				// matching one that is too old, does nothing.
				if (cancelUri == null || cancelUri.length() > 0 && cancelUri.equals(fromUri) && timestampMatches)
				{
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					sendCancelled(fromUri, intent);
					// Ending the service leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
				else if (cancelUri.length() > 0 && !cancelUri.equals(fromUri))
				{
					// A request still queued is dropped when the worker reaches it.
					queuedCancels.put(cancelUri, cancelTimestamp);
					// CANCELLED is broadcast at once for the queued address, before the worker
					// reaches that request.
					sendCancelled(cancelUri, intent);
				}
			}
		}
		
        return super.onStartCommand(intent, flags, startId);
    }
}
