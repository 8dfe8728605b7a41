package com.mivorio.dev137436.app246205;

final class Radio22373$16 implements InfoCallback {
    final Radio22373 owner;

    final AudioItem item;

    Radio22373$16(Radio22373 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onMetadataLoaded(com.mivorio.dev137436.app246205.AudioMetadata infoPlaying) {
        owner.removeDialog(3);

        Radio22373.access$5000(owner);

        owner.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are cleared rather than keeping the previous
        // track's values.
        if (infoPlaying != null) {
            owner.trackInfoArtist = infoPlaying.artist;
            owner.trackInfoAlbum = infoPlaying.album;
            owner.trackInfoYear = infoPlaying.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Title and description always come from the item, and the shoutcast field is always
        // cleared.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Radio22373.access$4800(owner);

        owner.showingTrackInfo = true;

        Radio22373.access$5200(owner);

        owner.showDialog(2);
    }

}
