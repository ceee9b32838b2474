// Stand-in for the Android Support Library's android.support.v7.preference.PreferenceScreen: the
// preferences a fragment shows, in order; c(key) is findPreference.
package android.support.v7.preference;

import java.util.ArrayList;

public class PreferenceScreen {

	final ArrayList<Preference> preferences = new ArrayList<>();

	PreferenceScreen() {
	}

	/** findPreference: the preference with this key, or null. */
	public Preference c(CharSequence key) {
		for (Preference preference : preferences)
			if (preference.key != null && preference.key.contentEquals(key))
				return preference;
		return null;
	}
}
