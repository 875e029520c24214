package com.miritix.dollyparton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Plain HTTP downloads for FileDownloader (not the platform's DownloadManager).
 */
public final class DownloadManager {

	public interface DownloadListener {
		void setTotalBytes(long value);

		// Bytes to read between two onProgress calls.
		int getUpdateThreshold();

		// Returns true to stop the download.
		boolean onProgress(long progressBytes);
	}

	private DownloadManager() {
	}

	/**
	 * GETs url into file. An answer other than 2xx, a content type in unacceptableMimeTypes, or a
	 * network or file error throws IOException. The body is written beside file with ".part"
	 * appended and renamed when complete, so no partial file is ever left at file. When the
	 * listener asks to stop, this returns without the file.
	 */
	public static void download(final String url, final File file, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final DownloadListener listener) throws IOException {
		final File partFile = new File(file.getPath() + ".part");
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			final String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Compares the base type, so "text/html; charset=utf-8" is "text/html".
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + url);
				}
			}
			listener.setTotalBytes(connection.getContentLength());

			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(partFile);
			try {
				final byte[] buffer = new byte[8192];
				long progressBytes = 0;
				long reportedBytes = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes - reportedBytes >= listener.getUpdateThreshold()) {
						reportedBytes = progressBytes;
						if (listener.onProgress(progressBytes)) {
							return;
						}
					}
				}
				// The rest is reported too, so a cancel after the last report still leaves no file.
				if (progressBytes > reportedBytes && listener.onProgress(progressBytes)) {
					return;
				}
			} finally {
				out.close();
				in.close();
			}
			if (!partFile.renameTo(file)) {
				throw new IOException("Unable to write " + file);
			}
		} finally {
			// Gone already after a completed download.
			partFile.delete();
			connection.disconnect();
		}
	}
}
