// Stand-in for the Android Support Library's android.support.v7.preference.PreferenceFragmentCompat,
// with its obfuscated names: a() is onCreatePreferences, a(int) addPreferencesFromResource,
// a(CharSequence) findPreference, a_4 the PreferenceManager. It shows its preferences as a list of rows.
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

	public PreferenceManager a_4;

	/** onCreatePreferences: called in onCreate, to add the preferences. */
	public abstract void a();

	/** addPreferencesFromResource */
	public void a(int preferencesResId) {
		a_4.c_3 = a_4.inflate(getActivity(), preferencesResId, a_4.c_3);
	}

	/** findPreference: the preference with this key, or null. */
	public Preference a(CharSequence key) {
		return a_4 == null || a_4.c_3 == null ? null : a_4.c_3.c(key);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a_4 = new PreferenceManager();
		a();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		if (a_4.c_3 != null)
			for (Preference preference : a_4.c_3.preferences)
				list.addView(preference.view(context));
		ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		return scroll;
	}
}
