package com.mivorio.dev137436.app246205;

import android.widget.Toast;

final class Radio22373$18 implements Runnable {
    final Radio22373 owner;

    Radio22373$18(Radio22373 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3 and shows a long toast. No track fields change.
     */
    @Override public final void run() {
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
