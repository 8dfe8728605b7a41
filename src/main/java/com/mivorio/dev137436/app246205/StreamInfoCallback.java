/*
 * Forwards a MetadataFetchTask result for one AudioItem to its Radio22373. A loaded item goes to
 * showTrackInfo together with that AudioItem, and bad-page and no-answer errors record the URL.
 * Each instance is tied to a single item and a single owner.
 */
package com.mivorio.dev137436.app246205;

final class StreamInfoCallback implements MetadataFetchTask.Callback {
    final Radio22373 owner;

    final AudioItem item;

    StreamInfoCallback(Radio22373 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onItemLoaded(PlaybackItem playback) {
        owner.showTrackInfo(item, playback);
    }

    /**
     * Only a server that did not answer or a page that does not parse stores the failing URL in
     * owner.lastBadHtml. Other codes are ignored.
     */
    @Override public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_NO_ANSWER:
                owner.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

}
