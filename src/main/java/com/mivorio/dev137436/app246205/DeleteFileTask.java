/*
 * Wraps File.delete in an AsyncTask so the disk work leaves the main thread, and passes its
 * outcome to the listener there.
 */
package com.mivorio.dev137436.app246205;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the one path it is given off the main thread and reports the result there.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
	interface Listener {
		void onDeleted(boolean success);
	}

	private final Listener listener;

	DeleteFileTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is deleted; false means missing or refused.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		listener.onDeleted(deleted);
	}
}
