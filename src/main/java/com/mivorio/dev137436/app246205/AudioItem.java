/*
 * An immutable track description that also travels between components as a Parcelable. There are
 * two kinds of sameness: equals and hashCode compare every field exactly, while isSame compares
 * only the URIs after normalize, so one track listed with another title or with a trailing slash
 * still counts as the same one. Kind decides where the player reads the track from and whether it
 * can be cached.
 */
package com.mivorio.dev137436.app246205;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file at a URI, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        /** Bundled under assets/, in the playlist's folder. */
        ASSET,
        /** A file read or downloaded from its URI. */
        FILE,
        /** A live stream, played from its URL and never cached. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * writeToParcel calls kind.name(), so this item is given a kind as well.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, Kind.FILE);

    public final String title;
    public final String uri;
    public final String artist;
    public final String album;
    public final String year;
    public final String description;
    public final Kind kind;

    public AudioItem(String title, String uri, String artist, String album, String year, String description, Kind kind) {
        this.title = title;
        this.uri = uri;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.description = description;
        this.kind = kind;
    }

    /**
     * The one item with no title and no URI, so it is never the same as a track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A live stream is known by its address, so shared text carries the URI.
     */
    public boolean isNamedByUri() {
        return kind.isLive();
    }

    /**
     * Only http and https addresses can be fetched into the cache.
     */
    public boolean isDownloadable() {
        String scheme = uri != null ? Uri.parse(uri.trim()).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * Trims, decodes escapes and drops trailing slashes, so "http://h/a%20b/" becomes
     * "http://h/a b". Callers compare the results ignoring case.
     */
    public static String normalize(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = Uri.decode(uri.trim());
        int end = normalized.length();
        // Every trailing slash goes, so "h/a//" ends as "h/a", and a URI made only of slashes
        // becomes empty.
        while (end > 0 && normalized.charAt(end - 1) == '/') {
            end--;
        }
        return normalized.substring(0, end);
    }

    /**
     * Same track: the same object, or two items whose normalized URIs match ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // Null URIs never match, so two different items without a URI are not the same track; such
        // an item is only the same as itself.
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalize(a.uri).equalsIgnoreCase(normalize(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(title, other.title) && ObjectUtils.equals(uri, other.uri)
                && ObjectUtils.equals(artist, other.artist) && ObjectUtils.equals(album, other.album)
                && ObjectUtils.equals(year, other.year) && ObjectUtils.equals(description, other.description)
                && kind == other.kind;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike; a null kind is passed as -1.
        return HashUtils.hash(kind != null ? kind.ordinal() : -1, new Object[]{title, uri, artist, album, year, description});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // CREATOR reads the seven fields back in this order and turns the kind's name back with
        // Kind.valueOf, so both places must change together.
        out.writeString(kind.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), Kind.valueOf(in.readString()));
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
