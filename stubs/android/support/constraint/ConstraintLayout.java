// Stand-in for the Constraint Layout library's android.support.constraint.ConstraintLayout: lays out its
// children by the relative rules of RelativeLayout (android:layout_below, layout_toEndOf, ...).
package android.support.constraint;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ConstraintLayout extends RelativeLayout {

	public ConstraintLayout(Context context) {
		super(context);
	}

	public ConstraintLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
