package com.mivorio.dev31753.app37828;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A content provider over one SQLite database: the subclass opens it and does the writes, this
 * class routes insert, update and delete to them.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

	protected SQLiteOpenHelper sqliteHelper;

	@Override
	public boolean onCreate() {
		// Creating the helper does not open the database. That waits for the first
		// getReadableDatabase or getWritableDatabase.
		sqliteHelper = createOpenHelper(getContext());
		return true;
	}

	/** The helper that opens (and creates or upgrades) the database. */
	public abstract SQLiteOpenHelper createOpenHelper(Context context);

	/** Inserts values at uri; returns the uri of the row, or null when none was inserted. */
	public abstract Uri insertRecord(Uri uri, ContentValues values);

	/**
	 * Returns the number of rows changed, as update does.
	 */
	public abstract int updateRecords(Uri uri, ContentValues values, String selection, String[] selectionArgs);

	public abstract int deleteRecords(Uri uri, String selection, String[] selectionArgs);

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return insertRecord(uri, values);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return updateRecords(uri, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return deleteRecords(uri, selection, selectionArgs);
	}

	/** Tells the observers of uri (and of the uris under it) that its data changed. */
	protected void notifyChange(Uri uri) {
		// With no observer to exclude, every observer of uri is told.
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
