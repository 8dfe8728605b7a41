/*
 * Runs when a track's tags have been read: it fills the owner's track-info fields from the item
 * and the metadata, then replaces the waiting dialog with the track-info dialog.
 */
package com.mivorio.dev137436.app246205;

final class AssetInfoCallback implements InfoCallback {
    final Radio22373 owner;

    final AudioItem item;

    AssetInfoCallback(Radio22373 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onMetadataLoaded(AudioMetadata metadata) {
        owner.removeDialog(Radio22373.DIALOG_GETTING_TRACK_INFO);

        // The task has finished, so the owner no longer holds it.
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are cleared rather than keeping the previous
        // track's values.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Title and description always come from the item, and the shoutcast field is always
        // cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The new dialog opens at the top, not at the scroll position left by an earlier one.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.pendingTrackItem = null;

        // Shown last, once every field above holds this track's values.
        owner.showDialog(Radio22373.DIALOG_TRACK_INFO);
    }

}
