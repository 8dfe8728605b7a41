package com.mivorio.dev137436.app246205;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Rebuilds the preference screen through the manager, then caches the play-mode list. Throws
     * if the manager is not yet set.
     */
    @Override public final void a() {
        if (this.mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.mPreferenceManager.a(mStyledContext, this.mPreferenceManager.mPreferenceScreen);
            android.support.v7.preference.PreferenceManager preferenceManager = this.mPreferenceManager;
            boolean changed = false;
            // Swap in the inflated screen, detaching the previous one
            if (screen != preferenceManager.mPreferenceScreen) {
                if (preferenceManager.mPreferenceScreen != null) {
                    preferenceManager.mPreferenceScreen.l();
                }

                preferenceManager.mPreferenceScreen = screen;
                changed = true;
            }

            // Schedule binding of the new screen once initialised
            if (changed && screen != null) {
                mHavePrefs = true;
                // Before init is done, only mHavePrefs is set. Message 1 is never posted while one
                // is already pending.
                if (mInitDone && !mHandler.hasMessages(1)) {
                    mHandler.obtainMessage(1).sendToTarget();
                }
            }

        }

        // This runs even when the screen did not change. The screen must be non-null and hold a
        // ListPreference keyed "DEFAULT_PLAY_MODE", the key getPlayMode reads.
        playModePreference = (ListPreference) this.mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    /**
     * Paired with registration in onResume, so changes reach this fragment only while it is
     * resumed.
     */
    @Override public void onPause() {
        super.onPause();

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override public void onResume() {
        super.onResume();

        // playModePreference is set in a(), which must have run before this.
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this.getActivity());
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
            pref.a(listPref.f());
        }
    }

}
