/*
 * Repeats an action on the main thread: blinkRunnable runs the action, then posts itself again
 * after interval ms for as long as blinking is true.
 */
package com.mivorio.dev137436.app246205;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while blinking. The owner posts blinkRunnable on host to start
 * and sets blinking; removing it from host and clearing blinking stops it.
 */
final class BlinkTimer {
    final Handler host = new Handler(Looper.getMainLooper());
    final Runnable blinkRunnable;
    boolean blinking;
    /**
     * In ms; read at each repost, so a change applies from the next tick.
     */
    long interval = 500;

    BlinkTimer(final Runnable action) {
        blinkRunnable = new Runnable() {
            public void run() {
                action.run();
                if (blinking) {
                    host.postDelayed(this, interval);
                }
            }
        };
    }
}
