/*
 * Runs downloads one at a time on the IntentService worker and reports each with DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR, all carrying FROM_URI. A cancel intent skips the queue in
 * onStartCommand on the main thread, and it only flags the URI in progress through the volatile
 * fields. The worker's read loop polls that flag between reads. Any IOException deletes the target
 * file.
 */
package com.valrovex.mhrgann.songes;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/* Class FileDownloader
 * Extends: IntentService
 * Description:
 *    Downloads one URI after another to a file in the background, and broadcasts how each went
 */

public class FileDownloader extends IntentService {

	/** The URI being downloaded, and the one that a cancel asked to stop. */
	private volatile String currentUri;
	private volatile String cancelledUri;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * A cancel is handled at once, not queued behind the download that it stops. That download
	 * stops after its current read.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!"com.valrovex.mhrgann.songes.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return super.onStartCommand(intent, flags, startId);
		}
		String fromUri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
		// A cancel for a URI that is only queued, or already finished, is dropped, and that
		// download still runs when its turn comes.
		if (fromUri != null && fromUri.equals(currentUri)) {
			cancelledUri = fromUri;
		}
		return START_NOT_STICKY;
	}

	/**
	 * OVERWRITE false keeps a file that already stands at TO_PATH. An HTTP error status, a
	 * Content-Type among UNACCEPTABLE_MIME_TYPES or a failed read removes the partial file.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.TO_PATH");
		File target = new File(toPath);
		// Cleared for each download, so a cancel aimed at an earlier run of the same URI cannot
		// stop this one.
		cancelledUri = null;
		currentUri = fromUri;
		sendBroadcast(result("DOWNLOADING", fromUri).putExtra("com.valrovex.mhrgann.songes.extra.TO_PATH", toPath));

		try {
			// When the file exists and OVERWRITE is false, nothing is fetched and DOWNLOADED is
			// sent for the file already there.
			if (intent.getBooleanExtra("com.valrovex.mhrgann.songes.extra.OVERWRITE", false) || !target.exists()) {
				fetch(intent, fromUri, target);
			}
			// A cancel stops the read loop without an exception, so fetch returns normally. This
			// turns it into the IOException path, so the partial file is deleted and CANCELLED is
			// sent.
			if (fromUri.equals(cancelledUri)) {
				throw new IOException("Cancelled");
			}
			sendBroadcast(result("DOWNLOADED", fromUri)
					.putExtra("com.valrovex.mhrgann.songes.extra.TO_PATH", toPath)
					.putExtra("com.valrovex.mhrgann.songes.extra.AUTOPLAY",
							intent.getBooleanExtra("com.valrovex.mhrgann.songes.extra.AUTOPLAY", false)));
		} catch (IOException e) {
			target.delete();
			if (fromUri.equals(cancelledUri)) {
				sendBroadcast(result("CANCELLED", fromUri));
			} else {
				sendBroadcast(result("ERROR", fromUri)
						.putExtra("com.valrovex.mhrgann.songes.extra.ERROR_MESSAGE", fromUri + ": " + e.getMessage()));
			}
		}
		currentUri = null;
	}

	private void fetch(Intent intent, String fromUri, File target) throws IOException {
		HttpURLConnection http = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra("com.valrovex.mhrgann.songes.extra.ACCEPT_HEADER");
			if (accept != null) {
				http.setRequestProperty("Accept", accept);
			}
			int code = http.getResponseCode();
			// Any status of 300 or above fails. A 404 becomes "HTTP 404" plus the server's reason
			// phrase, and with the URI put in front it becomes the ERROR_MESSAGE.
			if (code >= 300) {
				throw new IOException("HTTP " + code + " " + http.getResponseMessage());
			}
			String type = http.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.valrovex.mhrgann.songes.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, so text/html; charset=utf-8
			// is checked as text/html.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable MIME type " + type);
			}
			try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int count;
				// The cancel flag is checked before each read of up to 8192 bytes, so a stalled
				// read delays the stop until data or the end of the stream arrives.
				while (!fromUri.equals(cancelledUri) && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
		} finally {
			http.disconnect();
		}
	}

	private Intent result(String broadcast, String fromUri) {
		Intent intent = new Intent("com.valrovex.mhrgann.songes.FileDownloader.broadcast." + broadcast);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valrovex.mhrgann.songes.extra.FROM_URI", fromUri);
		return intent;
	}

}
