/*
 * Turns the map into bytes by writing it to a Parcel and marshalling that, then stores the bytes
 * in one private file, the form AudioCacheLoader reads back. Requests run one at a time on the
 * IntentService worker thread, and each ends with exactly one broadcast naming the file.
 */
package com.mivorio.dev137436.app246205;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled AUDIO_CACHE map to FILENAME in the app's private storage on its worker
 * thread, and answers with SAVED, CANCELLED or ERROR carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Set on the main thread by onDestroy, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app246205.extra.AUDIO_CACHE");
		boolean saved = false;
		// A missing name or map skips the write, leaving saved false and the reply ERROR, or
		// CANCELLED during destruction.
		if (filename != null && filename.length() > 0 && cache != null) {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				// MODE_PRIVATE replaces an earlier save of the same name.
				FileOutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				// Reached only after the bytes are written and the stream closed without an
				// exception.
				saved = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app246205.extra.FILENAME", filename);
		// Cancellation is checked first, so a save that finished while the service was being
		// destroyed is still reported as CANCELLED.
		if (cancelled)
			broadcastIntent.setAction("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.CANCELLED");
		else if (saved)
			broadcastIntent.setAction("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.SAVED");
		else
			broadcastIntent.setAction("com.mivorio.dev137436.app246205.AudioCacheSaver.broadcast.ERROR");
		sendBroadcast(broadcastIntent);
	}
}
