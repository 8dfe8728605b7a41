/*
 * Runs on a background thread: reads /7.html on the stream's host, strips the tags and splits the
 * text into seven comma fields, then opens the stream URL only to read its icy-genre header. The
 * six numeric fields become a PlaybackItem and the seventh is kept as the song title; any failure
 * gives null plus an error code. onPostExecute reports to whichever of callback or listener was
 * given.
 */
package com.mivorio.dev137436.app246205;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's figures from its Shoutcast server: the status line of the server's
 * 7.html (current listeners, status, peak, max, unique listeners, bitrate, song title) and the
 * genre the stream's own headers name. It reports to a Callback or to an OnPlaybackFetchedListener.
 */
public final class MetadataFetchTask extends AsyncTask<String, Void, PlaybackItem> implements TrackInfoTask {
	/** The server did not answer. */
	static final int ERROR_NO_ANSWER = -1;
	/** The server answered with a status page that does not parse. */
	static final int ERROR_BAD_PAGE = -3;

	/**
	 * Told on the main thread; onError gets the stream URL and one of the ERROR_ codes.
	 */
	public interface Callback {
		void onItemLoaded(PlaybackItem item);

		void onError(String url, int errorCode);
	}

	private final Callback callback;
	private final OnPlaybackFetchedListener listener;
	private String url;
	private String songTitle;
	private int errorCode;

	public MetadataFetchTask(Callback callback) {
		this.callback = callback;
		this.listener = null;
	}

	public MetadataFetchTask(OnPlaybackFetchedListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	@Override
	protected PlaybackItem doInBackground(String... urls) {
		// Kept for onError and for the listener's title on failure.
		url = urls[0];
		String[] fields;
		String genre;
		try {
			URL stream = new URL(url);
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Shoutcast serves the status page to browsers only; other agents get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder page = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					page.append(line);
				}
				reader.close();
			} finally {
				connection.disconnect();
			}
			// Only the headers of the stream are read.
			connection = (HttpURLConnection) stream.openConnection();
			genre = connection.getHeaderField("icy-genre");
			connection.disconnect();
			// The limit 7 keeps commas inside the song title: "5,1,9,100,4,128,A, B" gives the
			// title "A, B".
			fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
		} catch (IOException ioException) {
			errorCode = ERROR_NO_ANSWER;
			return null;
		}
		// Fewer than seven fields means the page was not a status line.
		if (fields.length < 7) {
			errorCode = ERROR_BAD_PAGE;
			return null;
		}
		try {
			songTitle = fields[6];
			// A missing icy-genre header becomes "", so getGenre never returns null.
			return new PlaybackItem(genre != null ? genre : "", Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
					Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
					Integer.parseInt(fields[5].trim()));
		} catch (NumberFormatException numberFormatException) {
			errorCode = ERROR_BAD_PAGE;
			return null;
		}
	}

	@Override
	protected void onPostExecute(PlaybackItem item) {
		if (callback != null) {
			if (item != null) {
				callback.onItemLoaded(item);
			} else {
				callback.onError(url, errorCode);
			}
		}
		// Each constructor sets exactly one of callback and listener, so only one of these
		// branches runs.
		if (listener != null) {
			listener.onPlaybackFetched(item == null, item != null ? songTitle : url, item);
		}
	}

	@Override
	protected void onCancelled() {
		// Only the listener hears of a cancel; a Callback gets nothing.
		if (listener != null) {
			listener.onPlaybackFetched(true, null, null);
		}
	}
}
