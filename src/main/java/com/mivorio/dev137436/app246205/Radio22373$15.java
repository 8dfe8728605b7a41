package com.mivorio.dev137436.app246205;

final class Radio22373$15 implements MetadataFetchTask.Callback {
    final Radio22373 owner;

    final AudioItem item;

    Radio22373$15(Radio22373 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onItemLoaded(PlaybackItem i) {
        Radio22373.access$2900(owner, item, i);
    }

    /**
     * Only codes -3 and -1 store the failing URL in owner.lastBadHtml. Other codes are ignored.
     */
    @Override public final void onError(String pgetUrl, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = pgetUrl;
                break;
            default:
                break;
        }
    }

}
