// Stand-in for the Android Support Library's android.support.v7.preference.Preference: one setting,
// shown as a row with its title and summary.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Preference {

	static final String ANDROID = "http://schemas.android.com/apk/res/android";

	String key;
	CharSequence title;
	SharedPreferences prefs;
	private CharSequence summary;
	private TextView summaryView;

	Preference() {
	}

	/** Takes key, title and summary from the preference's XML element. */
	void read(Context context, XmlResourceParser parser, SharedPreferences prefs) {
		this.prefs = prefs;
		CharSequence k = text(context, parser, "key");
		key = k == null ? null : k.toString();
		title = text(context, parser, "title");
		summary = text(context, parser, "summary");
	}

	/** An android: attribute as text, a string resource resolved. */
	static CharSequence text(Context context, XmlResourceParser parser, String name) {
		int id = parser.getAttributeResourceValue(ANDROID, name, 0);
		return id != 0 ? context.getText(id) : parser.getAttributeValue(ANDROID, name);
	}

	public void setSummary(CharSequence summary) {
		this.summary = summary;
		if (summaryView != null) {
			summaryView.setText(summary);
			summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	/** The row that shows this preference. */
	View view(final Context context) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		row.setPadding(padding, padding, padding, padding);
		TextView titleView = new TextView(context);
		titleView.setTextAppearance(android.R.style.TextAppearance_Material_Subhead);
		titleView.setText(title);
		row.addView(titleView);
		summaryView = new TextView(context);
		row.addView(summaryView);
		setSummary(summary);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click(context);
			}
		});
		return row;
	}

	void click(Context context) {
	}
}
