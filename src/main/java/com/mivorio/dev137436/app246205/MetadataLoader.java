/*
 * On a background thread, reads title, artist, album, year, duration and genre from an asset file
 * descriptor, then passes the resulting AudioMetadata to an InfoCallback on the main thread. A
 * read failure yields AudioMetadata.empty() instead of an exception. Cancelling clears the
 * callback, and onPostExecute also checks isCancelled, so a cancelled load does not report.
 */
package com.mivorio.dev137436.app246205;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, AudioMetadata> implements TrackInfoTask {
	private InfoCallback callback;

	public MetadataLoader(InfoCallback callback) {
		super();
		this.callback = callback;
	}

	/**
	 * Only the first descriptor is read, and a null first element goes straight to the empty
	 * result; an empty array throws ArrayIndexOutOfBoundsException here.
	 */
	private static AudioMetadata readMetadata(AssetFileDescriptor... descriptors) {
		if (descriptors[0] != null) {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
				AssetFileDescriptor assetFileDescriptor = descriptors[0];
				// The offset and length limit reading to the asset's slice of the underlying file.
				mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
				// Artist falls back to the album artist when the artist gives null.
				return new AudioMetadata.Builder().title(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
						.artist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
								? mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
								: mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
						.album(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
						.year(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
						.duration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
						.genre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
			} catch (IllegalArgumentException illegalArgumentException) {
				// After a caught error, the finally block releases the retriever and the method
				// falls through to the empty result.
				illegalArgumentException.printStackTrace();
			} catch (RuntimeException runtimeException) {
				runtimeException.printStackTrace();
			} finally {
				try {
					// Runs after a successful return as well, so the retriever is freed on every
					// path.
					mediaMetadataRetriever.release();
				} catch (IOException ioException) {
					ioException.printStackTrace();
				}
			}
		}

		return AudioMetadata.empty();
	}

	@Override
	protected final AudioMetadata doInBackground(AssetFileDescriptor[] descriptors) {
		return readMetadata(descriptors);
	}

	@Override
	protected final void onCancelled() {
		this.callback = null;
	}

	@Override
	protected final void onPostExecute(AudioMetadata metadata) {
		// A cancelled task or a cleared callback reports nothing.
		if (!isCancelled() && this.callback != null) {
			this.callback.onMetadataLoaded(metadata);
		}
	}
}
