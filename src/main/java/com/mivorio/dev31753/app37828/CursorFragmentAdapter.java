package com.mivorio.dev31753.app37828;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages over the rows of a cursor: one fragment per row, made by getFragment.
 */
public abstract class CursorFragmentAdapter extends FragmentStatePagerAdapter {
	private Cursor cursor;

	public CursorFragmentAdapter(Context context, FragmentManager fm) {
		super(fm);
	}

	/** The page of the row the cursor stands at. */
	public abstract Fragment getFragment(Cursor c);

	@Override
	public Fragment getItem(int position) {
		// The cursor is shared by all pages, so getFragment must read the row's values before
		// returning and not keep the cursor.
		cursor.moveToPosition(position);
		return getFragment(cursor);
	}

	@Override
	public int getCount() {
		return cursor == null ? 0 : cursor.getCount();
	}

	/** Shows the rows of c (none for null); the loader that made the old cursor closes it. */
	public void swapCursor(Cursor c) {
		// getItemPosition is not overridden, so pages already made stay as they are; the new rows
		// reach only the count and pages made later.
		cursor = c;
		notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}
}
