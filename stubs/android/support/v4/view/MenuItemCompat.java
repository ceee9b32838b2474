// Stand-in for the Android Support Library's android.support.v4.view.MenuItemCompat, whose methods
// carry their obfuscated names: b expands the item's action view, a collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

	/** expandActionView */
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	/** collapseActionView */
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
