/*
 * Picks a store from Build.MANUFACTURER and rewrites a "details?id=package" link for it:
 * resolveAmazonId gives the Amazon path form, resolveAltStoreUrl an appworld: address, and
 * openStoreLink tries the store link and falls back to a web link.
 */
package com.mivorio.dev137436.app246205;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Tells which store the device has, from what the device reports, and opens store links in it.
 */
public final class MarketHelper {
    private static final String DETAILS = "details?id=";

    private MarketHelper() {
    }

    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAltStore() {
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon form of a "details?id=package" link, or "" when the link has none.
     */
    public static String resolveAmazonId(String link) {
        // Example: "details?id=com.x.y" gives "android?p=com.x.y"; any other link gives "".
        return link.startsWith(DETAILS) ? "android?p=" + link.substring(DETAILS.length()) : "";
    }

    /**
     * The alternative store's page for a "details?id=package" link, or null when it has none.
     */
    public static String resolveAltStoreUrl(Context context, String link) {
        return link.startsWith(DETAILS) ? "appworld://content/" + link.substring(DETAILS.length()) : null;
    }

    /**
     * Opens the store link; when no app handles it, the web link instead.
     */
    public static void openStoreLink(Context context, String link, String webLink) {
        try {
            context.startActivity(viewIntent(link));
        } catch (ActivityNotFoundException e) {
            // If no app opens webLink either, that exception reaches the caller.
            context.startActivity(viewIntent(webLink));
        }
    }

    /**
     * NEW_TASK lets a non-activity context, such as an application context, start the screen.
     */
    private static Intent viewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
