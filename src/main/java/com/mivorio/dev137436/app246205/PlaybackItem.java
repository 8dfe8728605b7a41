/*
 * Immutable snapshot of a stream server's figures, filled by MetadataFetchTask from the status
 * line; a shared EMPTY instance with zero figures and no genre stands for no data.
 */
package com.mivorio.dev137436.app246205;

/**
 * What a live stream's server tells about it: the figures of its 7.html status line and the
 * genre from the stream's headers.
 */
public final class PlaybackItem {
	/**
	 * Equal in content to a real all-zero reading, which is why callers compare by identity.
	 */
	private static final PlaybackItem EMPTY = new PlaybackItem("", 0, 0, 0, 0, 0, 0);

	/**
	 * Private behind getGenre, while the figures are public fields.
	 */
	private final String genre;
	public final int currentListeners;
	/**
	 * 1 while the source is connected, 0 when the stream is down.
	 */
	public final int onlineStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/**
	 * In kbps.
	 */
	public final int bitrate;

	/**
	 * The figures in the order of the 7.html line.
	 */
	public PlaybackItem(String genre, int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate) {
		this.genre = genre;
		this.currentListeners = currentListeners;
		this.onlineStatus = onlineStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
	}

	/**
	 * The one item without figures; callers compare it by identity.
	 */
	public static PlaybackItem empty() {
		return EMPTY;
	}

	/**
	 * Never null: "" when the stream names no genre.
	 */
	public String getGenre() {
		return genre;
	}
}
