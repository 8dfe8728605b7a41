// Stand-in for the ad network behind InterstitialHelperBase (a remote ad service, not served by any
// registry we reach). It loads nothing and shows no ad: tryShow answers false, so show() runs the
// caller's action as for an ad that could not show. SessionHelper creates it.
package com.mivorio.dev137436.app246205;

import android.app.Activity;

final class StandInInterstitial extends InterstitialHelperBase {

    @Override
    protected boolean canShow(Activity context) {
        return isLoaded();
    }

    @Override
    protected void load() {
        // no ad network: nothing to load
    }

    @Override
    protected boolean tryShow(Activity context) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }

    /**
     * The action runs once the ad is gone, or failed.
     */
    @Override
    protected int getState() {
        return StateConstants.ON_DISMISS_OR_FAILURE;
    }
}
