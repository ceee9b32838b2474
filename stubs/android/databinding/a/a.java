// Stand-in for the data binding runtime's android.databinding.adapters.TextViewBindingAdapter under its
// obfuscated name android.databinding.a.a.
package android.databinding.a;

import android.text.Spanned;
import android.widget.TextView;

public class a {

	/** setText: sets the text only when it differs from the shown one (null counts as empty). */
	public static void a(TextView view, CharSequence text) {
		CharSequence old = view.getText();
		if (text == old || (text == null && old.length() == 0))
			return;
		if (text instanceof Spanned ? text.equals(old) : text != null && text.toString().equals(old.toString()))
			return;
		view.setText(text);
	}
}
