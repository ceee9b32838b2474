// Stand-in for the Design Support Library's android.support.design.widget.CoordinatorLayout: stacks its
// children like a FrameLayout (no child behaviours are used).
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class CoordinatorLayout extends FrameLayout {

	public CoordinatorLayout(Context context) {
		super(context);
	}

	public CoordinatorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
