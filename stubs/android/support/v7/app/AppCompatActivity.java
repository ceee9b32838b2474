// Stand-in for the Android Support Library's android.support.v7.app.AppCompatActivity: a
// FragmentActivity whose app bar can be a Toolbar from its layout. Its theme must then have no
// window action bar (e.g. a NoActionBar parent), as with the real class.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** The activity's action bar, or null when it has none. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}
}
