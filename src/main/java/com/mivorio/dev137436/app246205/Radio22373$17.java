package com.mivorio.dev137436.app246205;

final class Radio22373$17 implements Runnable {
    final Radio22373 owner;

    final AudioItem item;

    Radio22373$17(Radio22373 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fills track info from the item alone. Artist, album, year and shoutcast are always empty,
     * unlike the metadata callback, which uses fetched values when present.
     */
    @Override public final void run() {
        owner.removeDialog(3);

        Radio22373.access$5000(owner);

        Radio22373.access$5200(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio22373.access$4800(owner);

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }

}
