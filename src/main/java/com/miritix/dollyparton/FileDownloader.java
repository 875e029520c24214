/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through LocalBroadcastManager. The DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED
 * broadcasts copy the request's extras and add the source URI. onHandleIntent reads and validates
 * the request extras, then calls downloadFile. downloadFile resolves the target file, holds a
 * Wi-Fi lock and hands the transfer to DownloadManager with a ProgressListener. onStartCommand
 * acts on cancel intents on the main thread before they are queued, by setting the cancelled flags
 * that the worker thread checks.
 */
package com.miritix.dollyparton;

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

public class FileDownloader extends IntentService {

	LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy use them on the main thread.
	 */
	private volatile String url;
	private volatile long timestamp;
	private volatile boolean cancelled;
	ProgressListener progressListener;

	private File downloadFile(final String url, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent originalIntent) {
		if (url != null && toPath != null) {
			File resultFile = new File(toPath);
			// A directory target gets a file name guessed from the URL, e.g. a URL ending in
			// /song.mp3 is saved as song.mp3 inside that directory.
			if (resultFile.isDirectory()) {
				String filename = URLUtil.guessFileName(url, null, null);
				if (filename == null) {
					// Thrown before the Wi-Fi lock is created, so no lock is held when it
					// propagates out of onHandleIntent.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				} else {
					resultFile = new File(resultFile, filename);
				}
			}

			// With overwrite off, an existing file is returned without downloading, and
			// onHandleIntent still reports it as DOWNLOADED unless cancelled.
			if (!overwrite && resultFile.exists()) {
				return resultFile;
			}

			// Hold wifi lock for the duration of download
			final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally frees the lock; an
					// acquire that throws UnsupportedOperationException is logged and the download
					// proceeds without the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				final String resultPath = resultFile.getAbsolutePath();
				final Intent intent = new Intent();
				intent.setAction("com.miritix.dollyparton.FileDownloader.broadcast.DOWNLOADING");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra("com.miritix.dollyparton.extra.FROM_URI", url);
				intent.putExtra("com.miritix.dollyparton.extra.TO_PATH", resultPath);
				broadcastManager.sendBroadcast(intent);

				// The listener gets its own copy of the request intent and is kept in a field so
				// onStartCommand and onDestroy can flag it as cancelled mid-transfer.
				progressListener = new ProgressListener(url, new Intent(originalIntent));
				DownloadManager.download(url, resultFile, acceptHeader, unacceptableMimeTypes, progressListener);
				return resultFile;
			} catch (IOException e) {
				// The ERROR broadcast carries the exception message, and the method falls through
				// to return null, so onHandleIntent sends no DOWNLOADED broadcast.
				e.printStackTrace();
				sendErrorBroadcast(url, e.getMessage(), originalIntent);
			} finally {
				// Release wifi lock
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	private void sendCancelledBroadcast(final String fromUri, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.miritix.dollyparton.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendErrorBroadcast(final String fromUri, final String errorMessage, final Intent originalIntent) {
		final Intent intent = new Intent();
		intent.setAction("com.miritix.dollyparton.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fromUri);
		intent.putExtra("com.miritix.dollyparton.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A cancel was handled in onStartCommand; it has no download to do here.
		if ("com.miritix.dollyparton.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		this.url = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
		// A missing timestamp reads as 0, which lets any cancel command pass the timestamp check.
		timestamp = intent.getLongExtra("com.miritix.dollyparton.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.miritix.dollyparton.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.miritix.dollyparton.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.miritix.dollyparton.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.miritix.dollyparton.extra.OVERWRITE", true);
		// Checked here so that an incomplete request produces an ERROR broadcast instead of the
		// silent null that downloadFile would return.
		if (url == null || toPath == null) {
			sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		final File downloadedFile = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// If a cancel set the flag by the time downloadFile returns, CANCELLED is sent instead of
		// DOWNLOADED.
		if (cancelled) {
			sendCancelledBroadcast(url, intent);
		} else if (downloadedFile != null) {
			final String fromUri = url;
			final String resultPath = downloadedFile.getAbsolutePath();
			final Intent resultIntent = new Intent();
			resultIntent.setAction("com.miritix.dollyparton.FileDownloader.broadcast.DOWNLOADED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) {
				resultIntent.putExtras(intent.getExtras());
			}
			resultIntent.putExtra("com.miritix.dollyparton.extra.FROM_URI", fromUri);
			resultIntent.putExtra("com.miritix.dollyparton.extra.TO_PATH", resultPath);
			broadcastManager.sendBroadcast(resultIntent);
		}
	}
	
	// Handles incoming cancel commands
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals("com.miritix.dollyparton.FileDownloader.action.CANCEL")) {
				// Cancel command sent
				
				// Check download parameters against current download
				final String downloadUrl = intent.getStringExtra("com.miritix.dollyparton.extra.FROM_URI");
				final long commandTimestamp = intent.getLongExtra("com.miritix.dollyparton.extra.TIMESTAMP", 0);
				// A zero on either side skips the comparison; otherwise the cancel must be no
				// older than the current request, e.g. with current timestamp 100 a cancel stamped
				// 90 is ignored, while 100 or 150 matches.
				final boolean timestampMatch = commandTimestamp == 0 || timestamp == 0 || commandTimestamp >= timestamp;
	
				// Stop download
				if (downloadUrl == null || (downloadUrl.length() > 0 && downloadUrl.equals(url) && timestampMatch)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					stopSelf();
				}
			}
		}
		// Every intent is passed on, so a cancel is also queued for onHandleIntent, which returns
		// early for it.
		return super.onStartCommand(intent, flags, startId);
	}

	private final class ProgressListener implements DownloadManager.DownloadListener {

		private String url;
		private Intent originalIntent;
		private long totalBytes;
		boolean cancelled;

		ProgressListener(final String url, final Intent originalIntent) {
			this.url = url;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(final long value) {
			totalBytes = value;
		}

		@Override
		public final int getUpdateThreshold() {
			// The larger of 5% of totalBytes and 2 MiB, e.g. 100 MiB total gives 5 MiB, 10 MiB
			// gives 2 MiB, and an unknown total of 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			// No PROGRESS broadcast is sent once cancelled; the returned flag tells the caller
			// whether the download was cancelled.
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.miritix.dollyparton.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (originalIntent != null) {
					intent.putExtras(originalIntent.getExtras());
				}
				intent.putExtra("com.miritix.dollyparton.extra.FROM_URI", url);
				intent.putExtra("com.miritix.dollyparton.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("com.miritix.dollyparton.extra.TOTAL_BYTES", totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			return cancelled;
		}
	}

}
