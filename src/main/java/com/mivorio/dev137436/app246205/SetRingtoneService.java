/*
 * Handles one intent at a time on the IntentService worker thread. It reads the item, the asset
 * folder and the sound type from extras, copies the asset through copyTrack into a new MediaStore
 * audio entry, and then sets that entry's URI as the default for the type. An IOException or a
 * null insert leaves set false, so ERROR is broadcast instead of RINGTONE_SET. A broadcast goes
 * out in every case, and the type defaults to TYPE_RINGTONE when its extra is missing.
 */
package com.mivorio.dev137436.app246205;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a bundled track into the MediaStore, in the public folder of a sound type, and makes it
 * the default sound of that type (RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or
 * TYPE_ALARM). Broadcasts RINGTONE_SET, or ERROR when the track cannot be read or stored.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app246205.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app246205.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev137436.app246205.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		boolean set = false;
		try {
			Uri uri = copyTrack(item, folder, type);
			if (uri != null) {
				// Only reached with a URI whose bytes have all been written, because copyTrack
				// closes the output before it returns.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		Intent broadcastIntent = new Intent(set ? "com.mivorio.dev137436.app246205.SetRingtoneService.RINGTONE_SET"
				: "com.mivorio.dev137436.app246205.SetRingtoneService.ERROR");
		// Receivers must list CATEGORY_DEFAULT in their filters, because every category of an
		// intent has to appear in a filter for it to match.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Reads assets/folder/uri (assets/uri without a folder) into a new MediaStore entry marked as
	 * a sound of the type. Null when the MediaStore takes no entry.
	 */
	private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
		// An empty folder counts as none. Folder tones with uri a.mp3 opens tones/a.mp3, while a
		// null folder opens a.mp3.
		InputStream in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		try {
			// The stored file name is the last path segment of the item's URI, a.mp3 for
			// tones/a.mp3.
			String name = Uri.parse(item.uri).getLastPathSegment();
			// Any type other than notification or alarm goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Exactly one of the three flags is true for each of the three known types, and an
			// unknown type marks none of them.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			if (Build.VERSION.SDK_INT >= 29) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				// Before Android 10 the MediaStore takes the file's path, in a folder that exists.
				File publicFolder = Environment.getExternalStoragePublicDirectory(directory);
				publicFolder.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(publicFolder, name).getPath());
			}
			// The insert may return null, in which case nothing is written and the caller
			// broadcasts ERROR.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				OutputStream out = getContentResolver().openOutputStream(uri);
				try {
					byte[] buffer = new byte[8192];
					// Copies in 8 KB chunks until read returns -1 at the end of the stream.
					for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
			return uri;
		} finally {
			// The asset stream is closed on every path, including a failed insert or a failed
			// write.
			in.close();
		}
	}
}
