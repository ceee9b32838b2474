// Stand-in for the Android Support Library's android.support.v7.preference.ListPreference: a setting
// chosen from a list of entries, stored as the matching entry value in the default
// SharedPreferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

public class ListPreference extends Preference {

	private CharSequence[] entries = new CharSequence[0];
	private CharSequence[] entryValues = new CharSequence[0];
	private String defaultValue;

	ListPreference() {
	}

	/** Also takes entries, entryValues and defaultValue; the default is stored when no value is. */
	@Override
	void read(Context context, XmlResourceParser parser, SharedPreferences prefs) {
		super.read(context, parser, prefs);
		int id = parser.getAttributeResourceValue(ANDROID, "entries", 0);
		if (id != 0)
			entries = context.getResources().getTextArray(id);
		id = parser.getAttributeResourceValue(ANDROID, "entryValues", 0);
		if (id != 0)
			entryValues = context.getResources().getTextArray(id);
		CharSequence value = text(context, parser, "defaultValue");
		defaultValue = value == null ? null : value.toString();
		if (key != null && defaultValue != null && !prefs.contains(key))
			prefs.edit().putString(key, defaultValue).apply();
	}

	private String value() {
		return prefs.getString(key, defaultValue);
	}

	private int index() {
		String value = value();
		for (int i = 0; i < entryValues.length && i < entries.length; i++)
			if (entryValues[i].toString().equals(value))
				return i;
		return -1;
	}

	/** The entry of the stored (or default) value; the value itself if no entry has it, never null. */
	public CharSequence getEntry() {
		int i = index();
		String value = value();
		// When no entry matches, the library returns null; this stub returns the value itself, or
		// an empty string.
		return i >= 0 ? entries[i] : value != null ? value : "";
	}

	/** Offers the entries; the one tapped is stored, which tells the preferences' change listeners. */
	@Override
	void click(Context context) {
		new android.app.AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(entries, index(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putString(key, entryValues[which].toString()).apply();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
