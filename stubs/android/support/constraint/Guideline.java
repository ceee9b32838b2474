// Stand-in for the Constraint Layout library's android.support.constraint.Guideline: an invisible view
// that only marks a position for its siblings to line up with.
package android.support.constraint;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class Guideline extends View {

	public Guideline(Context context) {
		// Stays visible and measures as a plain View; the library's Guideline is GONE with zero
		// size.
		super(context);
	}

	public Guideline(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void draw(Canvas canvas) {
	}
}
