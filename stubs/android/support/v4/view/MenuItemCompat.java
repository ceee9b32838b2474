// Stand-in for the Android Support Library's android.support.v4.view.MenuItemCompat.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

	public static boolean expandActionView(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean collapseActionView(MenuItem item) {
		return item.collapseActionView();
	}
}
