// Stand-in for the Android Support Library's android.support.v7.preference.PreferenceFragmentCompat:
// it shows its preferences as a list of rows.
package android.support.v7.preference;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class PreferenceFragmentCompat extends Fragment {

	private PreferenceManager preferenceManager;

	/** Called in onCreate, to add the preferences (rootKey is always null: the whole screen is shown). */
	public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	public void addPreferencesFromResource(int preferencesResId) {
		PreferenceManager manager = preferenceManager;
		manager.preferenceScreen = manager.inflate(getActivity(), preferencesResId, manager.preferenceScreen);
	}

	/** The preference with this key, or null. */
	public Preference findPreference(CharSequence key) {
		PreferenceScreen screen = preferenceManager == null ? null : preferenceManager.preferenceScreen;
		return screen == null ? null : screen.findPreference(key);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferenceManager = new PreferenceManager();
		onCreatePreferences(savedInstanceState, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		if (preferenceManager.preferenceScreen != null)
			for (Preference preference : preferenceManager.preferenceScreen.preferences)
				list.addView(preference.view(context));
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		return scroll;
	}
}
