/*
 * Runs the launcher screen on RadioHost, taps the first row, and prints the toolbar, rows, visible
 * controls and current track before and after the tap.
 */
package com.mivorio.dev137436.app246205;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's launcher screen under Robolectric, plays the first track and prints what the
 * screen shows: mvn -q -B test -Dtest=RadioLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class RadioLauncher {
    @Test
    public void start() throws Exception {
        RadioHost host = new RadioHost();
        Radio22373 screen = host.start().get();
        print(screen);
        RadioHost.row(screen, 0).performClick();
        // Lets the services the tap started run and their broadcasts reach the screen before the
        // second print.
        host.run();
        print(screen);
    }

    private static void print(Radio22373 screen) {
        System.out.println("toolbar: " + ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        System.out.println("rows: " + RadioHost.rows(screen));
        StringBuilder shown = new StringBuilder();
        // Only controls that are VISIBLE are named, by resource entry name; GONE and INVISIBLE
        // ones are left out.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat, R.id.seekbar}) {
            if (screen.findViewById(id).getVisibility() == View.VISIBLE) {
                shown.append(screen.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        System.out.println("controls: " + shown.toString().trim());
        System.out.println("now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + " " + ((TextView) screen.findViewById(R.id.time_current)).getText());
    }
}
