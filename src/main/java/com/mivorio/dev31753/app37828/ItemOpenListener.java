package com.mivorio.dev31753.app37828;

import android.database.Cursor;

/**
 * Opens a feed item; the cursor stands at the item's row, position is that row.
 */
public interface ItemOpenListener {
	/**
	 * ItemAdapter passes its own cursor on a tap, not a copy.
	 */
	void openItem(Cursor cursor, int position);
}
