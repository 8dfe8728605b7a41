/*
 * Shows the track-info dialog for one item by writing the item's title and description into the
 * owner's trackInfo fields, clearing its pending task and item, and then showing
 * DIALOG_TRACK_INFO.
 */
package com.mivorio.dev137436.app246205;

final class ItemInfoRunnable implements Runnable {
    final Radio22373 owner;

    final AudioItem item;

    ItemInfoRunnable(Radio22373 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills track info from the item alone. Artist, album, year and shoutcast are always empty,
     * unlike the metadata callback, which uses fetched values when present.
     */
    @Override public final void run() {
        owner.removeDialog(Radio22373.DIALOG_GETTING_TRACK_INFO);

        owner.trackInfoTask = null;

        // Both cleared here, so nothing is left pending once the dialog shows.
        owner.pendingTrackItem = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The dialog opens scrolled to the top.
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;

        owner.showDialog(Radio22373.DIALOG_TRACK_INFO);
    }

}
