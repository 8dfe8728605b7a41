package com.mivorio.dev137436.app246205;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Inflates the preference screen, then caches the play-mode list.
     */
    @Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The screen must hold a ListPreference keyed "DEFAULT_PLAY_MODE", the key getPlayMode
        // reads.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * Paired with registration in onResume, so changes reach this fragment only while it is
     * resumed.
     */
    @Override public void onPause() {
        super.onPause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override public void onResume() {
        super.onResume();

        // playModePreference is set in onCreatePreferences, which must have run before this.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that is not on this screen gives null, and the instanceof check then skips it.
        Preference pref = findPreference(key);

        // Refresh the display of a changed list preference
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

}
