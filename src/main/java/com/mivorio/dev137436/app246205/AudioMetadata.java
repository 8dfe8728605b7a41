/*
 * An immutable set of track tags made through the Builder, whose setters each store one field and
 * return the builder for chaining, while build copies the values set so far into a new instance.
 */
package com.mivorio.dev137436.app246205;

/**
 * The tags of one track, as MediaMetadataRetriever gives them; any of them may be null.
 */
public final class AudioMetadata {
	/**
	 * Built with no setter called, so every tag is null.
	 */
	private static final AudioMetadata EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	private AudioMetadata(Builder builder) {
		this.title = builder.title;
		this.artist = builder.artist;
		this.album = builder.album;
		this.year = builder.year;
		this.duration = builder.duration;
		this.genre = builder.genre;
	}

	/**
	 * The one instance with no tags, for a track that could not be read.
	 */
	public static AudioMetadata empty() {
		return EMPTY;
	}

	public static final class Builder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder artist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder album(String album) {
			this.album = album;
			return this;
		}

		public Builder year(String year) {
			this.year = year;
			return this;
		}

		/**
		 * In milliseconds, as text.
		 */
		public Builder duration(String duration) {
			this.duration = duration;
			return this;
		}

		public Builder genre(String genre) {
			this.genre = genre;
			return this;
		}

		public AudioMetadata build() {
			// The builder stays usable after build; later setter calls do not change instances
			// already built.
			return new AudioMetadata(this);
		}
	}
}
