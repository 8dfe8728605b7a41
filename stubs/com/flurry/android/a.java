// Stand-in for the Flurry analytics agent (a remote analytics service, not served by any registry we
// reach). It keeps the session flag for real and writes each event to android.util.Log (tag "Flurry");
// it sends nothing over the network.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class a {
    private static final String TAG = "Flurry";
    private static boolean sessionActive;

    private a() {
    }

    /** Starts a session and tells the listener that it started. */
    public static void a(Context context, b listener) {
        sessionActive = true;
        Log.i(TAG, "session started for " + context.getPackageName());
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is active. */
    public static boolean a() {
        return sessionActive;
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }

    /** Sets a session property. */
    public static void a(String name, String value) {
        Log.i(TAG, "property " + name + "=" + value);
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
        Log.i(TAG, "session ended");
    }
}
