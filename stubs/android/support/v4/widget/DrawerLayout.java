// Stand-in for the Android Support Library's android.support.v4.widget.DrawerLayout: shows its content
// child like a FrameLayout (the layouts put no drawer in it).
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

	public DrawerLayout(Context context) {
		super(context);
	}

	public DrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
