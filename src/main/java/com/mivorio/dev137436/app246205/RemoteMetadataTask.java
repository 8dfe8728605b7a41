/*
 * Runs a MediaMetadataRetriever on the background thread against one URI and builds an AudioItem
 * of kind FILE from its tags. The item goes to the listener from onPostExecute, or null when the
 * read fails. onCancelled reports cancellation instead of a result. Only the first URI passed to
 * execute is read.
 */
package com.mivorio.dev137436.app246205;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year of a track that is not bundled from its URI, the way
 * MetadataLoader reads a bundled one, and hands them on in an AudioItem for that URI.
 */
public final class RemoteMetadataTask extends AsyncTask<String, Void, AudioItem> implements TrackInfoTask {

	/**
	 * Told on the main thread: canceled for a cancelled task, and a null info for a URI that
	 * could not be read.
	 */
	public interface MetadataListener {
		void metadataRetrieved(boolean canceled, AudioItem info);
	}

	private final MetadataListener listener;

	public RemoteMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected AudioItem doInBackground(String... uris) {
		// A new retriever is made for each run and released in finally, whether the read succeeds
		// or throws.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty header map goes with the request for a network URI. If the source cannot
			// be opened, the RuntimeException that follows is turned into a null result by the
			// catch.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			// Artist falls back to the album artist, as in MetadataLoader.
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			// Any tag may come back null. A null title is passed on as is, and PlaylistAdapter
			// then shows the URI in its place.
			return new AudioItem(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), uris[0],
					artist != null ? artist : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
					retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR), null, AudioItem.Kind.FILE);
		} catch (RuntimeException runtimeException) {
			runtimeException.printStackTrace();
			return null;
		} finally {
			try {
				// release is declared to throw IOException here, hence the inner catch inside
				// finally.
				retriever.release();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem info) {
		listener.metadataRetrieved(false, info);
	}

	@Override
	protected void onCancelled() {
		listener.metadataRetrieved(true, null);
	}
}
