/*
 * Runs on the IntentService's single worker thread, one request at a time. It reads the whole file
 * into memory, rebuilds a Parcel from those bytes and has AudioCacheMap's CREATOR read the map
 * back in the order writeToParcel wrote it. Every request ends in exactly one broadcast, and the
 * receiver tells the replies apart by FILENAME.
 */
package com.mivorio.dev137436.app246205;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map AudioCacheSaver wrote to FILENAME on its worker thread, and answers with LOADED
 * (the map under AUDIO_CACHE), CANCELLED or ERROR carrying FILENAME. A missing file is an empty
 * cache.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set on the main thread by onDestroy, read on the worker thread.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.FILENAME");
		AudioCacheMap cache = null;
		// A null or empty name reads nothing, so cache stays null and the reply is ERROR, or
		// CANCELLED while the service is being destroyed.
		if (filename != null && filename.length() > 0) {
			Parcel parcel = Parcel.obtain();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				FileInputStream in = openFileInput(filename);
				try {
					byte[] buffer = new byte[4096];
					int count;
					while ((count = in.read(buffer)) != -1)
						bytes.write(buffer, 0, count);
				} finally {
					in.close();
				}
				parcel.unmarshall(bytes.toByteArray(), 0, bytes.size());
				// The position is reset to 0 so the map is read from the first byte.
				parcel.setDataPosition(0);
				cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			} catch (FileNotFoundException ex) {
				// Not written yet: an empty cache.
				cache = new AudioCacheMap();
			} catch (IOException ex) {
				// A read failure leaves cache null, which turns into an ERROR reply.
				ex.printStackTrace();
			} finally {
				parcel.recycle();
			}
		}
		Intent broadcastIntent = new Intent();
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev137436.app246205.extra.FILENAME", filename);
		// Cancellation is checked before the result, so a map read while the service was being
		// destroyed is reported as CANCELLED and not sent.
		if (cancelled) {
			broadcastIntent.setAction("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.CANCELLED");
		} else if (cache != null) {
			broadcastIntent.setAction("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.LOADED");
			broadcastIntent.putExtra("com.mivorio.dev137436.app246205.extra.AUDIO_CACHE", cache);
		} else {
			broadcastIntent.setAction("com.mivorio.dev137436.app246205.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcastIntent);
	}
}
