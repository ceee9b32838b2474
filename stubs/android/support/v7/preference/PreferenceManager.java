// Stand-in for the Android Support Library's android.support.v7.preference.PreferenceManager: the
// default SharedPreferences (<package>_preferences), and a fragment's preferences screen, read from a
// preferences XML.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class PreferenceManager {

	PreferenceScreen preferenceScreen;

	PreferenceManager() {
	}

	public PreferenceScreen getPreferenceScreen() {
		return preferenceScreen;
	}

	public static SharedPreferences getDefaultSharedPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	/** Adds the preferences of the XML (a PreferenceScreen of ListPreferences and Preferences) to the screen. */
	PreferenceScreen inflate(Context context, int resId, PreferenceScreen screen) {
		if (screen == null)
			screen = new PreferenceScreen();
		SharedPreferences prefs = getDefaultSharedPreferences(context);
		XmlResourceParser parser = context.getResources().getXml(resId);
		try {
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG)
					continue;
				String tag = parser.getName().substring(parser.getName().lastIndexOf('.') + 1);
				// Categories and nested screens are flattened away; the library keeps them as
				// groups.
				if (tag.equals("PreferenceScreen") || tag.equals("PreferenceCategory"))
					continue;
				Preference preference = tag.equals("ListPreference") ? new ListPreference() : new Preference();
				preference.read(context, parser, prefs);
				screen.preferences.add(preference);
			}
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException("cannot read preferences resource " + resId, e);
		} finally {
			parser.close();
		}
		return screen;
	}
}
