package com.mivorio.dev31753.app37828;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Setup shared by the settings fragments, once their preferences are added.
 */
public final class PreferenceSetup {

	private PreferenceSetup() {
	}

	/** Shows each stored list preference's current entry as its summary. */
	public static void setUp(PreferenceFragmentCompat fragment) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
		// Only keys already stored are visited, so a list preference never set keeps its own
		// summary. A key with no preference on this fragment gives null and is skipped.
		for (String key : pref.getAll().keySet()) {
			Preference preference = fragment.findPreference(key);
			if (preference instanceof ListPreference)
				preference.setSummary(((ListPreference) preference).getEntry());
		}
	}
}
