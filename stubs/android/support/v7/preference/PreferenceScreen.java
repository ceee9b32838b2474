// Stand-in for the Android Support Library's android.support.v7.preference.PreferenceScreen: the
// preferences a fragment shows, in order.
package android.support.v7.preference;

import java.util.ArrayList;

public class PreferenceScreen {

	final ArrayList<Preference> preferences = new ArrayList<>();

	PreferenceScreen() {
	}

	/** The preference with this key, or null. */
	public Preference findPreference(CharSequence key) {
		// Only top-level preferences are searched; the library's findPreference also searches
		// nested groups.
		for (Preference preference : preferences)
			if (preference.key != null && preference.key.contentEquals(key))
				return preference;
		return null;
	}
}
