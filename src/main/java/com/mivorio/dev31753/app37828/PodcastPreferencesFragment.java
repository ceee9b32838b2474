/*
 * Shows the preferences from the podcast_prefs resource and keeps each list preference's summary
 * equal to its chosen entry label, listening to the default shared preferences only between
 * onResume and onPause.
 */
package com.mivorio.dev31753.app37828;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_prefs);
        PreferenceSetup.setUp(this);
        playModePreference =
                (ListPreference)getPreferenceManager().getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (pref != null)
        {
            pref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Set here because the listener fires only on changes, so the summary needs its starting
        // value each time the screen appears.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (pref != null)
        {
            pref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key)
    {
        Preference pr = findPreference(key);
        // Only list preferences get a summary update; other preference types keep theirs.
        if (pr != null && pr instanceof ListPreference)
        {
            ListPreference p = (ListPreference) pr;
            pr.setSummary(p.getEntry());
        }

    }
}
