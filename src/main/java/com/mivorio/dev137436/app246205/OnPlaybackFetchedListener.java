/*
 * canceled is true for both a failed fetch and a cancel; only the title, a URL or null, tells them
 * apart.
 */
package com.mivorio.dev137436.app246205;

/**
 * Told on the main thread how a MetadataFetchTask ended. A fetched item comes with the song title
 * the server names; a failed fetch is canceled and carries the stream URL it was given, a
 * cancelled task carries null.
 */
public interface OnPlaybackFetchedListener {
	void onPlaybackFetched(boolean canceled, String title, PlaybackItem playback);
}
