// Stand-in for the Android Support Library's android.support.v7.widget.Toolbar: the framework
// Toolbar, so that an activity can use it as its action bar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * This is an android.widget.Toolbar, unlike the library's Toolbar, which extends ViewGroup.
 */
public class Toolbar extends android.widget.Toolbar {

	public Toolbar(Context context) {
		super(context);
	}

	public Toolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
