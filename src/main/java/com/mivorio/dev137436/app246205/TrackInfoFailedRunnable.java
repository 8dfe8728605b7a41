/*
 * Reports a failed track info lookup on a Radio22373. run must execute on the main thread, since
 * it removes a dialog and shows a toast.
 */
package com.mivorio.dev137436.app246205;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Radio22373 owner;

    TrackInfoFailedRunnable(Radio22373 owner) {
        this.owner = owner;
    }

    /**
     * Removes the progress dialog and shows a long toast. No track fields change.
     */
    @Override public final void run() {
        owner.removeDialog(Radio22373.DIALOG_GETTING_TRACK_INFO);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
