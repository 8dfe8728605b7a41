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
	 * Only descriptors[0] is read. Any failure to open or read it yields AudioMetadata.empty()
	 * instead of throwing.
	 */
	private static AudioMetadata readMetadata(AssetFileDescriptor... descriptors) {
		if (descriptors[0] != null) {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
			try {
				AssetFileDescriptor assetFileDescriptor = descriptors[0];
				mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
						assetFileDescriptor.getLength());
				// Artist falls back to key 13 when key 2 gives null.
				return new AudioMetadata.Builder().title(mediaMetadataRetriever.extractMetadata(7))
						.artist(mediaMetadataRetriever.extractMetadata(2) != null ? mediaMetadataRetriever.extractMetadata(2) :
								mediaMetadataRetriever.extractMetadata(13)).album(mediaMetadataRetriever.extractMetadata(1))
						.year(mediaMetadataRetriever.extractMetadata(8)).duration(mediaMetadataRetriever.extractMetadata(9))
						.genre(mediaMetadataRetriever.extractMetadata(6)).build();
			} catch (IllegalArgumentException illegalArgumentException) {
				illegalArgumentException.printStackTrace();
			} catch (RuntimeException runtimeException) {
				runtimeException.printStackTrace();
			} finally {
				// Runs on success and on failure, so the retriever is released before the built
				// metadata is returned.
				try {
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
		// Dropping the callback ensures a cancelled load never reports a result.
		this.callback = null;
	}

	@Override
	protected final void onPostExecute(AudioMetadata metadata) {
		if (!isCancelled() && this.callback != null) {
			this.callback.onMetadataLoaded(metadata);
		}
	}
}
