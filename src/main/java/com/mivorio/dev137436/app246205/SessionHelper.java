/*
 * Keeps the ad state in static fields of InterstitialHelperBase. open stores the application
 * context, creates the interstitial once, loads it if needed, records whether it is loaded,
 * registers the receiver and sets awaitingCurrentItem. release unregisters the receiver and clears
 * the flag. finish clears the flag and, when a current item was recorded, restarts playback by
 * starting AudioService with its PLAY action. Both resumeAds and finish need the context that open
 * stores, so they do nothing until showBanner has run.
 */
package com.mivorio.dev137436.app246205;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

/**
 * The ad session of the app's screens: the banner, and the interstitial (the ad network's, here
 * its stand-in). While the session is open the player's first pause, as an ad taking the audio
 * focus makes, is watched for, and finish plays that item again.
 */
public final class SessionHelper {
    private SessionHelper() {
    }

    /**
     * Created on the first open and reused for the rest of the process.
     */
    static InterstitialHelperBase interstitial;

    /**
     * Opens the session for the screen; a banner shown in the layout is logged.
     */
    public static void showBanner(Activity activity, LinearLayout layout) {
        open(activity.getApplicationContext());
        if (layout != null) {
            AnalyticsTracker.logBannerAd();
        }
    }

    /**
     * Opens the session again when a screen comes back, as after an ad's own screen.
     */
    public static void resumeAds() {
        // The context stays null until showBanner has opened a session once, so a resume before
        // that does nothing.
        if (InterstitialHelperBase.context != null) {
            open(InterstitialHelperBase.context);
        }
    }

    /**
     * Closes the session: the player is no longer watched.
     */
    public static void release(Context context) {
        InterstitialHelperBase.unregisterReceiver(context.getApplicationContext());
        InterstitialHelperBase.awaitingCurrentItem = false;
    }

    /**
     * An interstitial is over: an item the player paused for it plays again.
     */
    static void finish() {
        InterstitialHelperBase.awaitingCurrentItem = false;
        Context context = InterstitialHelperBase.context;
        if (InterstitialHelperBase.currentItem != null && context != null) {
            // Cleared before the service is started, so a second finish does not replay the same
            // item.
            InterstitialHelperBase.currentItem = null;
            context.startService(new Intent("com.mivorio.dev137436.app246205.audio.action.PLAY", null, context, AudioService.class));
        }
    }

    private static void open(Context context) {
        InterstitialHelperBase.context = context;
        if (interstitial == null) {
            interstitial = new StandInInterstitial();
        }
        if (!interstitial.isLoaded()) {
            interstitial.load();
        }
        // Read after load, so a load that has already completed counts as loaded.
        InterstitialHelperBase.loaded = interstitial.isLoaded();
        InterstitialHelperBase.registerReceiver(context);
        InterstitialHelperBase.awaitingCurrentItem = true;
    }
}
