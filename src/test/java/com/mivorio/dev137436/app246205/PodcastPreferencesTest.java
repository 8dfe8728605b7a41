/*
 * Opens PodcastPreferences through its full lifecycle and checks its toolbar title, up navigation
 * and play-mode list preference, and that stopping the screen ends the ad session. The preference
 * is reached through the fragment in podcast_pref_content. Changing it rewrites its summary and
 * changes what getPlayMode reads from the default shared preferences, once the main looper has
 * run.
 */
package com.mivorio.dev137436.app246205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    private ActivityController<PodcastPreferences> controller;
    private PodcastPreferences activity;

    @Before
    public void openScreen() {
        // setup drives the activity through create, start and resume, so the fragment and toolbar
        // exist before any test runs.
        controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        activity = controller.get();
    }

    private ListPreference playModePreference() {
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    }

    @Test
    public void opensWithTitleUpArrowAndTheModeAsSummary() {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(activity.getString(R.string.options_menu_preferences), activity.toolbar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // With no stored value, the summary shows the stream mode.
        assertEquals(activity.getString(R.string.play_mode_stream), playModePreference().getSummary());

        // The home item finishes the activity, as the up arrow does.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void choosingAModeUpdatesTheSummaryAndThePlayMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With the preferences cleared, getPlayMode falls back to STREAM.
        prefs.edit().clear().commit();
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(activity));

        playModePreference().setValue(PlayMode.DOWNLOAD.name());
        // Lets the change listeners queued by setValue run before the summary and mode are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.play_mode_download), playModePreference().getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
    }

    @Test
    public void stoppingTheScreenReleasesTheAdSession() {
        // A null container is passed; the call still sets awaitingCurrentItem.
        SessionHelper.showBanner(activity, null);
        assertTrue(InterstitialHelperBase.awaitingCurrentItem);

        controller.pause().stop();

        assertFalse(InterstitialHelperBase.awaitingCurrentItem);
        // Stopping must unregister any AudioServiceReceiver, so none may remain among the
        // application's receivers.
        for (ShadowApplication.Wrapper wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.broadcastReceiver instanceof InterstitialHelperBase.AudioServiceReceiver);
        }
    }
}
