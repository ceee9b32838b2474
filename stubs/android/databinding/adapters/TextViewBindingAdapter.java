// Stand-in for the data binding runtime's android.databinding.adapters.TextViewBindingAdapter.
package android.databinding.adapters;

import android.text.Spanned;
import android.widget.TextView;

public class TextViewBindingAdapter {

	/** Sets the text only when it differs from the shown one (null counts as empty). */
	public static void setText(TextView view, CharSequence text) {
		CharSequence old = view.getText();
		if (text == old || (text == null && old.length() == 0))
			return;
		if (text instanceof Spanned ? text.equals(old) : text != null && text.toString().equals(old.toString()))
			return;
		view.setText(text);
	}
}
