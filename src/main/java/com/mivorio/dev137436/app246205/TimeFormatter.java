/*
 * Formats milliseconds with integer division, so fractions of a second are dropped: 59999 gives
 * 0:59.
 */
package com.mivorio.dev137436.app246205;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds: 65000 gives "1:05", an hour "60:00".
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int rest = seconds % 60;
        return (seconds / 60) + (rest < 10 ? ":0" : ":") + rest;
    }
}
