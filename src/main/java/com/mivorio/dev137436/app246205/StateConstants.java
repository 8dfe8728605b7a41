/*
 * Plain int codes from 0 to 3 rather than an enum; callers compare getState's answer against them.
 */
package com.mivorio.dev137436.app246205;

/**
 * When InterstitialHelperBase runs the caller's action; getState answers one of these.
 */
final class StateConstants {
    private StateConstants() {
    }

    static final int BEFORE_SHOW = 0;
    static final int AFTER_SHOW = 1;
    static final int ON_DISMISS = 2;
    /**
     * On dismiss, or when the ad fails.
     */
    static final int ON_DISMISS_OR_FAILURE = 3;
}
