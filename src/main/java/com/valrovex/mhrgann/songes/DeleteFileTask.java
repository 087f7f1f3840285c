/*
 * Deletes one path on a background thread and reports the result on the main thread. filePath is
 * set in doInBackground and read in onPostExecute, which AsyncTask runs after it.
 */
package com.valrovex.mhrgann.songes;

import android.os.AsyncTask;

import java.io.File;

/* Class DeleteFileTask
 * Extends: AsyncTask
 * Description:
 *    Deletes a file off the main thread, then tells its listener on the main thread
 */

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteFileListener {
		void onDeleteFile(boolean successful, String filePath);
	}

	private final DeleteFileListener listener;
	private String filePath;

	public DeleteFileTask(DeleteFileListener value) {
		this.listener = value;
	}

	@Override
	protected Boolean doInBackground(String... filePaths) {
		filePath = filePaths[0];
		// Only the first path is used. delete returns false when nothing is there or when the file
		// cannot be removed.
		return new File(filePath).delete();
	}

	@Override
	protected void onPostExecute(Boolean successful) {
		listener.onDeleteFile(successful, filePath);
	}

}
