package com.mivorio.dev31753.app37828;

import android.database.Cursor;

/**
 * Shares a feed item; the cursor stands at the item's row, position is that row.
 */
public interface ItemShareListener {
	/**
	 * ItemAdapter passes its own cursor on a long press, not a copy.
	 */
	void shareItem(Cursor cursor, int position);
}
