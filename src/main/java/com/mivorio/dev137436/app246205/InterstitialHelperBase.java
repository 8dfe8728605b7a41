/*
 * Base for interstitial ad helpers: subclasses load and show the ad, and getState decides when the
 * caller's action runs. The action can run before showing, after showing, on dismissal, or on
 * dismissal or failure; subclasses report the last two through onDismissed and onFailed. Static
 * state shared by all helpers includes a single receiver for audio service STATE_CHANGED
 * broadcasts, which stores the current item on a Paused state while awaitingCurrentItem is set.
 */
package com.mivorio.dev137436.app246205;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Intents with any other action are ignored.
            if (intent == null || !"com.mivorio.dev137436.app246205.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String stateString = intent.getStringExtra("com.mivorio.dev137436.app246205.extra.STATE");
            // Enum.valueOf throws on a null or unknown state string, so the STATE extra must name
            // a PlayerState constant.
            switch (AudioService.PlayerState.valueOf(stateString)) {
                case Paused:
                    // Only the first Paused broadcast after the flag is set is stored, because the
                    // flag is cleared at once.
                    if (awaitingCurrentItem) {
                        currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app246205.extra.CURRENT_ITEM");
                        awaitingCurrentItem = false;
                    }
                    break;
            }
        }
    }

    static boolean loaded;
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    static Context context;

    private static AudioServiceReceiver receiver;

    static void registerReceiver(Context context) {
        // Only one receiver exists, so repeat calls do nothing until unregisterReceiver clears it.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app246205.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // Thrown when the receiver is not registered with this context; the field is
                // cleared anyway so it can be registered again later.
                ex.printStackTrace();
            }
            receiver = null;
        }
    }

    boolean enabled = true;

    private Runnable pendingAction;

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared after running, so a later onDismissed or onFailed for the same show does not
            // run the action again.
            pendingAction = null;
        }
    }

    protected abstract boolean canShow(Activity context);

    protected void onClosed() {
    }

    protected final void onDismissed() {
        // ON_DISMISS runs the action only here, while ON_DISMISS_OR_FAILURE runs it here or in
        // onFailed.
        if (getState() == StateConstants.ON_DISMISS || getState() == StateConstants.ON_DISMISS_OR_FAILURE) {
            runPendingAction();
        }
        SessionHelper.finish();
    }

    protected abstract void load();

    protected final void onFailed() {
        if (getState() == StateConstants.ON_DISMISS_OR_FAILURE) {
            runPendingAction();
        }
        SessionHelper.finish();
    }

    protected abstract boolean tryShow(Activity context);

    protected abstract boolean isLoaded();

    // Tells when the pending action runs, as one of the StateConstants values
    protected abstract int getState();

    /**
     * With ON_DISMISS and a successful tryShow, the action waits for onDismissed. With BEFORE_SHOW
     * it runs before tryShow, and with AFTER_SHOW or a failed tryShow it runs after. Returns
     * tryShow's result.
     */
    public final boolean show(Activity context, Runnable action) {
        pendingAction = action;
        if (getState() == StateConstants.BEFORE_SHOW) {
            runPendingAction();
            SessionHelper.finish();
        }
        boolean result = tryShow(context);
        if (!result || getState() == StateConstants.AFTER_SHOW) {
            runPendingAction();
            SessionHelper.finish();
        }
        return result;
    }
}
