/*
 * Serves feed channels and their entries from a SQLite database through content URIs: uriMatcher
 * turns each URI into a code, and the query, insert, update, delete, type and file methods switch
 * on that code to pick a table and a row filter. Inserts deduplicate, reusing channels by title or
 * link and entries by guid or by title, thumbnail and pubdate, and an existing entry is rewritten
 * only when the caller gives an updated value or a compared field differs. DatabaseHelper builds
 * and upgrades the schema and, when constructed, trims each channel holding over 200 entries down
 * to its newest 100. The static cacheDir is set by that constructor and read by the entry insert
 * path.
 */
package com.mivorio.dev31753.app37828;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
  private static final String DATABASE_NAME = "rssfeed.db";
  private static final int DATABASE_VERSION = 4;
  private static final String CHANNELS_TABLE = "rssfeed_channel";
  private static final String ENTRIES_TABLE = "rssfeed_entry";
  private static final String AUTHORITY = "com.mivorio.dev31753.app37828.provider.RSSFeed";
  private static final String CHANNELS_BASE_PATH = "channels";
  /**
   * Match codes returned by uriMatcher; every switch compares against them, so each must stay
   * distinct, and the ID forms read their number from path segment 1.
   */
  private static final int CHANNELS = 1;
  private static final int CHANNEL_ID = 2;
  private static final int CHANNEL_ICON = 7;
  private static final String ENTRIES_BASE_PATH = "entries";
  private static final String ENTRIESLIST_BASE_PATH = "entrieslist";
  private static final int ENTRIES = 3;
  private static final int ENTRY_ID = 4;
  private static final int ENTRIESLIST_CHANNEL_ID = 5;

  /**
   * Starts with NO_MATCH, so a URI matching none of the patterns below yields -1 and reaches the
   * branch of each switch that throws IllegalArgumentException.
   */
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  private static final String TABLE_KEY_ID = "_id";

  private static final String TABLE_CHANNEL_COLUMN_TITLE = "title";
  private static final String TABLE_CHANNEL_COLUMN_LAST_UPDATE = "last_update";
  private static final String TABLE_CHANNEL_COLUMN_LINK = "link";

  private static final String TABLE_ENTRY_COLUMN_CHANNEL_ID = "channel_id";
  private static final String TABLE_ENTRY_COLUMN_TITLE = "title";
  private static final String TABLE_ENTRY_COLUMN_DESCRIPTION = "description";
  private static final String TABLE_ENTRY_COLUMN_SUMMARY = "summary";
  private static final String TABLE_ENTRY_COLUMN_CONTENT = "content";
  private static final String TABLE_ENTRY_COLUMN_GUID = "guid";
  private static final String TABLE_ENTRY_COLUMN_LINK = "link";
  private static final String TABLE_ENTRY_COLUMN_PUBDATE = "pubdate";
  private static final String TABLE_ENTRY_COLUMN_UPDATED = "updated";
  private static final String TABLE_ENTRY_COLUMN_AUTHOR = "author";
  private static final String TABLE_ENTRY_COLUMN_THUMB = "thumb";
  private static final String TABLE_ENTRY_COLUMN_HAS_READ = "has_been_read";
  private static final String TABLE_ENTRY_COLUMN_MEDIA_LINK = "media_link";
  private static final String TABLE_ENTRY_COLUMN_LAST_UPDATE = "last_update";
  private static final String TABLE_ENTRY_COLUMN_DATA = "_data";

  /**
   * Identity maps of the columns list queries may return; with a projection map set,
   * SQLiteQueryBuilder expands a null projection to these columns.
   */
  private static HashMap<String, String> channelProjection = new HashMap<>();
  private static HashMap<String, String> entryProjection = new HashMap<>();

  static {  // URI matcher setup
    // The # wildcard matches one numeric segment, so channels/12 gives CHANNEL_ID with "12" at
    // path segment 1, while channels/abc matches nothing.
    uriMatcher.addURI(AUTHORITY, CHANNELS_BASE_PATH, CHANNELS);
    uriMatcher.addURI(AUTHORITY, CHANNELS_BASE_PATH + "/#", CHANNEL_ID);
    uriMatcher.addURI(AUTHORITY, CHANNELS_BASE_PATH + "/#/icon", CHANNEL_ICON);
    uriMatcher.addURI(AUTHORITY, ENTRIES_BASE_PATH, ENTRIES);
    uriMatcher.addURI(AUTHORITY, ENTRIES_BASE_PATH + "/#", ENTRY_ID);
    uriMatcher.addURI(AUTHORITY, ENTRIESLIST_BASE_PATH + "/#", ENTRIESLIST_CHANNEL_ID);
  }

  static {  // Projection maps setup
    channelProjection.put(TABLE_KEY_ID, TABLE_KEY_ID);
    channelProjection.put(TABLE_CHANNEL_COLUMN_TITLE, TABLE_CHANNEL_COLUMN_TITLE);
    channelProjection.put(TABLE_CHANNEL_COLUMN_LAST_UPDATE, TABLE_CHANNEL_COLUMN_LAST_UPDATE);
    channelProjection.put(TABLE_CHANNEL_COLUMN_LINK, TABLE_CHANNEL_COLUMN_LINK);

    entryProjection.put(TABLE_KEY_ID, TABLE_KEY_ID);
    entryProjection.put(TABLE_ENTRY_COLUMN_CHANNEL_ID, TABLE_ENTRY_COLUMN_CHANNEL_ID);
    entryProjection.put(TABLE_ENTRY_COLUMN_TITLE, TABLE_ENTRY_COLUMN_TITLE);
    entryProjection.put(TABLE_ENTRY_COLUMN_DESCRIPTION, TABLE_ENTRY_COLUMN_DESCRIPTION);
    entryProjection.put(TABLE_ENTRY_COLUMN_SUMMARY, TABLE_ENTRY_COLUMN_SUMMARY);
    entryProjection.put(TABLE_ENTRY_COLUMN_CONTENT, TABLE_ENTRY_COLUMN_CONTENT);
    entryProjection.put(TABLE_ENTRY_COLUMN_GUID, TABLE_ENTRY_COLUMN_GUID);
    entryProjection.put(TABLE_ENTRY_COLUMN_LINK, TABLE_ENTRY_COLUMN_LINK);
    entryProjection.put(TABLE_ENTRY_COLUMN_PUBDATE, TABLE_ENTRY_COLUMN_PUBDATE);
    entryProjection.put(TABLE_ENTRY_COLUMN_UPDATED, TABLE_ENTRY_COLUMN_UPDATED);
    entryProjection.put(TABLE_ENTRY_COLUMN_AUTHOR, TABLE_ENTRY_COLUMN_AUTHOR);
    entryProjection.put(TABLE_ENTRY_COLUMN_THUMB, TABLE_ENTRY_COLUMN_THUMB);
    entryProjection.put(TABLE_ENTRY_COLUMN_HAS_READ, TABLE_ENTRY_COLUMN_HAS_READ);
    entryProjection.put(TABLE_ENTRY_COLUMN_LAST_UPDATE, TABLE_ENTRY_COLUMN_LAST_UPDATE);
    entryProjection.put(TABLE_ENTRY_COLUMN_MEDIA_LINK, TABLE_ENTRY_COLUMN_MEDIA_LINK);
    entryProjection.put(TABLE_ENTRY_COLUMN_DATA, TABLE_ENTRY_COLUMN_DATA);
  }

  /**
   * Looks up an existing channel by exact title or link. It returns null when none exists, which
   * the CHANNELS insert path uses to decide between inserting and reusing.
   */
  @Nullable
  private static Long findChannelId(@NonNull SQLiteDatabase db, @NonNull String title, String link) {
    Long rssChannelId = null;
    Cursor cursor = null;
    try {
      cursor = db.rawQuery("SELECT * FROM " + CHANNELS_TABLE + " WHERE " + TABLE_CHANNEL_COLUMN_TITLE + "=? OR " +
        TABLE_CHANNEL_COLUMN_LINK + "=?", new String[]{title, link});
      if (cursor.moveToFirst()) {
        // Column 0 is _id, the first column created in onCreate; if the title matches one row and
        // the link another, only the first row returned is used.
        rssChannelId = cursor.getLong(0);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return rssChannelId;
  }

  /**
   * Finds an entry of the channel by guid, also requiring an equal title when one is given, and
   * returns all its columns as strings keyed by column name, with the id under _id. A null or
   * empty guid skips the query and yields null, so an insert whose guid was defaulted to an empty
   * string always falls back to the title lookup.
   */
  @Nullable
  private static Map<String, String> findEntryByGuid(@NonNull SQLiteDatabase db, long channelId, @Nullable String guid, @Nullable String title) {
    HashMap<String, String> result = null;
    Cursor cursor = null;
    try {
      if (guid != null && guid.length() > 0) {
        ArrayList<String> args = new ArrayList<>();
        args.add(guid);
        args.add(Long.toString(channelId));

        String query = "SELECT * FROM " + ENTRIES_TABLE + " WHERE " + TABLE_ENTRY_COLUMN_GUID + "=? AND " +
            TABLE_ENTRY_COLUMN_CHANNEL_ID + "=?";

        if (title != null) {
          args.add(title);
          query += " AND " + TABLE_ENTRY_COLUMN_TITLE + "=?";
        }

        String[] argsArray = new String[args.size()];
        cursor = db.rawQuery(query, args.toArray(argsArray));
        if (cursor.moveToFirst()) {
          Long entryId = cursor.getLong(0);
          result = new HashMap<>();
          result.put(TABLE_KEY_ID, Long.toString(entryId));
          result.put(TABLE_ENTRY_COLUMN_UPDATED, cursor.getString(cursor.getColumnIndexOrThrow(TABLE_ENTRY_COLUMN_UPDATED)));
          // The loop starts at 1 because column 0 (_id) is already stored as text; it also
          // rewrites updated with the same string read just above.
          for (int i = 1; i < cursor.getColumnCount(); i++) {
            result.put(cursor.getColumnName(i), cursor.getString(i));
          }
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Fallback lookup: title, channel id and thumb must all be equal, and pubdate is compared only
   * when non-null. The insert path passes a null pubdate when has_date is false, so an item whose
   * date was filled with the current time still matches its earlier copy, for example the same
   * title and thumb inserted twice a minute apart.
   */
  @Nullable
  private static Map<String, String> findEntryByTitle(@NonNull SQLiteDatabase db, long channelId, @NonNull String title, @Nullable String pubdate, @Nullable String thumb) {
    HashMap<String, String> result = null;
    Cursor cursor = null;
    try {
      ArrayList<String> args = new ArrayList<>();
      args.add(title);
      args.add(Long.toString(channelId));
      args.add(thumb);

      String query = "SELECT * FROM " + ENTRIES_TABLE + " WHERE " + TABLE_ENTRY_COLUMN_TITLE + "=? AND " +
          TABLE_ENTRY_COLUMN_CHANNEL_ID + "=? AND " +
          TABLE_ENTRY_COLUMN_THUMB + "=?";

      if (pubdate != null) {
        args.add(pubdate);
        query += " AND " + TABLE_ENTRY_COLUMN_PUBDATE + "=?";
      }
      String[] argsArray = new String[args.size()];
      cursor = db.rawQuery(query, args.toArray(argsArray));
      if (cursor.moveToFirst()) {
        Long entryId = cursor.getLong(0);
        result = new HashMap<>();
        result.put(TABLE_KEY_ID, Long.toString(entryId));
        result.put(TABLE_ENTRY_COLUMN_UPDATED, cursor.getString(cursor.getColumnIndexOrThrow(TABLE_ENTRY_COLUMN_UPDATED)));
        for (int i = 1; i < cursor.getColumnCount(); i++) {
          result.put(cursor.getColumnName(i), cursor.getString(i));
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }

  /**
   * Reports whether any listed field differs between the stored row and the new values, comparing
   * with equals; two nulls count as equal and one null as a change, so stored title "A" against
   * new "A" is unchanged, while stored null against new "" is changed.
   */
  private static boolean hasChanged(Map<String, String> oldEntry, ContentValues values, List<String> fieldNames) {
    boolean hasChanged = false;
    for (String fieldName : fieldNames) {
      Object oldValue = oldEntry.get(fieldName);
      Object newValue = values.get(fieldName);
      if (oldValue != null && newValue != null) {
        if (!oldValue.equals(newValue)) {
          hasChanged = true;
        }
      } else if (oldValue != newValue) {
        hasChanged = true;
      }
    }
    return hasChanged;
  }

  @Override
  public final int deleteRecords(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = sqliteHelper.getWritableDatabase();
    String table;
    switch (uriMatcher.match(uri)) {
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
      case CHANNEL_ID:
        selection = TABLE_KEY_ID + "=" + uri.getPathSegments().get(1) +
          (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case CHANNELS:
        table = CHANNELS_TABLE;
        break;
      case ENTRY_ID:
        selection = TABLE_KEY_ID + "=" + uri.getPathSegments().get(1) +
          (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case ENTRIES:
        table = ENTRIES_TABLE;
        break;
    }
    int result = db.delete(table, selection, selectionArgs);
    notifyChange(uri);
    return result;
  }

  /**
   * Shared by all instances; assigned from the external cache directory whenever a DatabaseHelper
   * is built, then used by deleteCachedFiles and by the entry insert path to place thumbnail
   * files.
   */
  private static File cacheDir;

  /**
   * Its constructor calls trimOldEntries, which opens the writable database at once, so onCreate
   * or onUpgrade runs during construction, before any trimming query.
   */
  private static final class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
      cacheDir = context.getExternalCacheDir();
      trimOldEntries();
    }

    /**
     * Removes the direct children of the cache directory; used when the tables are dropped and
     * rebuilt, so no thumbnail file outlives its rows.
     */
    private static void deleteCachedFiles() {
      if (cacheDir.isDirectory()) {
        String[] children = cacheDir.list();
        for (int i = 0; i < children.length; i++) {
          new File(cacheDir, children[i]).delete();
        }
      }
    }

    /**
     * For each channel, counts its entries and, above 200, removes all but the 100 newest by
     * pubdate, first deleting each removed entry's _data file, then the rows. For example 250
     * entries lose 150 and keep 100, while 180 are left alone. pubdate is TEXT, so newest means
     * last in string order.
     */
    private void trimOldEntries() {
      SQLiteDatabase db = getWritableDatabase();
      Cursor cursor = null;
      Cursor channels = db.rawQuery("SELECT * FROM " + CHANNELS_TABLE, null);
      if (channels != null && channels.moveToFirst()) {
        do {
          long channelId = channels.getLong(0);
          SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM " + ENTRIES_TABLE + " WHERE " +
              TABLE_ENTRY_COLUMN_CHANNEL_ID + "=" + channelId);
          if (statement.simpleQueryForLong() > 200) {
            // In SQLite, LIMIT -1 OFFSET 100 skips the first 100 rows of the descending order and
            // returns all the rest; the DELETE below uses the same subquery, so the files removed
            // here match the rows deleted there.
            cursor = db.rawQuery("SELECT * FROM " + ENTRIES_TABLE + " WHERE " + TABLE_KEY_ID + " in( SELECT " +
                TABLE_KEY_ID + " FROM " + ENTRIES_TABLE + " WHERE " + TABLE_ENTRY_COLUMN_CHANNEL_ID + "=" + channelId +
                " ORDER BY " + TABLE_ENTRY_COLUMN_PUBDATE + " DESC" + " LIMIT -1 OFFSET 100)", null);
            if (cursor.moveToFirst()) {
              int idx;
              do {
                // getColumnIndex gives -1 when the table has no _data column, and then no file is
                // touched.
                idx = cursor.getColumnIndex(TABLE_ENTRY_COLUMN_DATA);
                if (idx != -1) {
                  String path = cursor.getString(idx);
                  File file = new File(path);
                  if (file.exists()) {
                    file.delete();
                  }
                }
              } while (cursor.moveToNext());
            }
            cursor.close();
            db.execSQL("DELETE FROM " + ENTRIES_TABLE + " WHERE " + TABLE_KEY_ID + " in( SELECT " +
                TABLE_KEY_ID + " FROM " + ENTRIES_TABLE + " WHERE " + TABLE_ENTRY_COLUMN_CHANNEL_ID + "=" + channelId +
                " ORDER BY " + TABLE_ENTRY_COLUMN_PUBDATE + " DESC" + " LIMIT -1 OFFSET 100)");
          }
          statement.close();
        } while (channels.moveToNext());
      }

      if (channels != null) {
        channels.close();
      }
      if (cursor != null) {
        cursor.close();
      }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE " + CHANNELS_TABLE + " (" + TABLE_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + TABLE_CHANNEL_COLUMN_TITLE + " TEXT UNIQUE" +
          "," + TABLE_CHANNEL_COLUMN_LINK + " TEXT UNIQUE" +
          "," + TABLE_CHANNEL_COLUMN_LAST_UPDATE + " TEXT" +
          ");");
      db.execSQL("CREATE TABLE " + ENTRIES_TABLE + " (" + TABLE_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ", " + TABLE_ENTRY_COLUMN_CHANNEL_ID + " INTEGER" +
          "," + TABLE_ENTRY_COLUMN_TITLE + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_DESCRIPTION + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_SUMMARY + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_CONTENT + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_LINK + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_PUBDATE + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_UPDATED + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_AUTHOR + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_THUMB + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_HAS_READ + " boolean" +
          "," + TABLE_ENTRY_COLUMN_MEDIA_LINK + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_GUID + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_LAST_UPDATE + " TEXT" +
          "," + TABLE_ENTRY_COLUMN_DATA + " TEXT" +
          ");");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      assert newVersion == DATABASE_VERSION;
      if (newVersion == DATABASE_VERSION && oldVersion > 0 && oldVersion <= DATABASE_VERSION) {
        switch (oldVersion) {
          case 1:
            try {
              db.execSQL("ALTER TABLE " + ENTRIES_TABLE + " ADD COLUMN " + TABLE_ENTRY_COLUMN_MEDIA_LINK + " TEXT");
            } catch (SQLException ignored) {
            }
          case 2:
            try {
              db.execSQL("ALTER TABLE " + ENTRIES_TABLE + " ADD COLUMN " + TABLE_ENTRY_COLUMN_GUID + " TEXT");
            } catch (SQLException ignored) {
            }
          case 3:
            try {
              db.execSQL("ALTER TABLE " + ENTRIES_TABLE + " ADD COLUMN " + TABLE_ENTRY_COLUMN_LAST_UPDATE + " TEXT");
            } catch (SQLException ignored) {
            }
            break;
          case DATABASE_VERSION:
            break;
        }
      } else {
        db.execSQL("DROP TABLE IF EXISTS " + CHANNELS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + ENTRIES_TABLE);
        deleteCachedFiles();
        onCreate(db);
      }
    }
  }

  private DatabaseHelper dbHelper;

  @Override
  public final SQLiteOpenHelper createOpenHelper(Context context) {
    if (dbHelper == null) {
      dbHelper = new DatabaseHelper(context);
    }
    return dbHelper;
  }

  // Content URI interface

  @Override
  public String getType(@NonNull Uri uri) {
    switch (uriMatcher.match(uri)) {
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
      case CHANNELS:
        return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";
      case CHANNEL_ID:
        return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";
      case ENTRIES:
        return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
      case ENTRY_ID:
        return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";
      case ENTRIESLIST_CHANNEL_ID:
        return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";
    }
  }

  // Insert / Edit URI interface

  @Override
  @SuppressWarnings("ConstantConditions")
  @NonNull
  public final Uri insertRecord(@NonNull Uri uri, ContentValues values) {
    Boolean hasValidDate;
    // A missing has_date counts as true; false means the pubdate is not a real date and is left
    // out of the title lookup below.
    hasValidDate = values.getAsBoolean("has_date");
    if (hasValidDate == null) {
      hasValidDate = true;
    }

    ContentValues initialValues;
    if (values != null) {
      initialValues = new ContentValues(values);
    } else {
      initialValues = new ContentValues();
    }

    // has_date is not a table column, so it is kept out of every insert and update below.
    if (initialValues.containsKey("has_date")) {
      initialValues.remove("has_date");
    }

    long rowId;
    String title;
    String guid;
    Long channelId;
    Long entryId = null;
    String updated;
    Map<String, String> oldEntry;
    SQLiteDatabase db = sqliteHelper.getWritableDatabase();
    switch (uriMatcher.match(uri)) {
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
      case ENTRIES:
        String thumb;
        String pubdate;
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_CHANNEL_ID)) {
          initialValues.put(TABLE_ENTRY_COLUMN_CHANNEL_ID, 0);
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_TITLE)) {
          initialValues.put(TABLE_ENTRY_COLUMN_TITLE, Resources.getSystem().getString(android.R.string.untitled));
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_DESCRIPTION)) {
          initialValues.put(TABLE_ENTRY_COLUMN_DESCRIPTION, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_SUMMARY)) {
          initialValues.put(TABLE_ENTRY_COLUMN_SUMMARY, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_CONTENT)) {
          initialValues.put(TABLE_ENTRY_COLUMN_CONTENT, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_LINK)) {
          initialValues.put(TABLE_ENTRY_COLUMN_LINK, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_PUBDATE)) {
          initialValues.put(TABLE_ENTRY_COLUMN_PUBDATE, TimeFormatter.now());
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_UPDATED)) {
          initialValues.put(TABLE_ENTRY_COLUMN_UPDATED, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_THUMB)) {
          initialValues.put(TABLE_ENTRY_COLUMN_THUMB, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_HAS_READ)) {
          initialValues.put(TABLE_ENTRY_COLUMN_HAS_READ, false);
        }
        // Checked after updated was defaulted to an empty string, so it is true only when the
        // caller supplied a non-empty updated value.
        boolean hasBeenUpdated = !initialValues.get(TABLE_ENTRY_COLUMN_UPDATED).equals("");
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_MEDIA_LINK)) {
          initialValues.put(TABLE_ENTRY_COLUMN_MEDIA_LINK, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_GUID)) {
          initialValues.put(TABLE_ENTRY_COLUMN_GUID, "");
        }
        if (!initialValues.containsKey(TABLE_ENTRY_COLUMN_LAST_UPDATE) ||
            initialValues.get(TABLE_ENTRY_COLUMN_LAST_UPDATE).equals("")) {
          initialValues.put(TABLE_ENTRY_COLUMN_LAST_UPDATE, TimeFormatter.now());
        }
        // Read as a Long, whether given as a Long, an Integer or the default 0.
        channelId = initialValues.getAsLong(TABLE_ENTRY_COLUMN_CHANNEL_ID);
        title = (String)initialValues.get(TABLE_ENTRY_COLUMN_TITLE);
        guid = (String)initialValues.get(TABLE_ENTRY_COLUMN_GUID);
        thumb = (String)initialValues.get(TABLE_ENTRY_COLUMN_THUMB);
        // Lookup order: guid plus title first, then title, thumb and, when the date is real,
        // pubdate.
        oldEntry = findEntryByGuid(db, channelId, guid, title);
        if (oldEntry == null) {
          pubdate = hasValidDate ? (String)initialValues.get(TABLE_ENTRY_COLUMN_PUBDATE) : null;
          oldEntry = findEntryByTitle(db, channelId, title, pubdate, thumb);
        }

        if (oldEntry != null) {
          String storedId = oldEntry.get(TABLE_KEY_ID);
          entryId = storedId != null ? Long.parseLong(storedId) : null;
          // With a caller-supplied updated value an existing entry is always overwritten, but
          // observers are told only when the stored updated text differs; for example stored "v2"
          // and new "v2" rewrites the row without a notification.
          if (hasBeenUpdated && entryId != null) {
            String storedUpdated = oldEntry.get(TABLE_ENTRY_COLUMN_UPDATED);
            updated = (String)initialValues.get(TABLE_ENTRY_COLUMN_UPDATED);
            uri = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, entryId);
            db.update(ENTRIES_TABLE, initialValues, TABLE_KEY_ID + "=?", new String[]{String.valueOf(entryId)});
            assert uri != null;
            if (storedUpdated == null || !storedUpdated.equals(updated)) {
            notifyChange(uri);
            }
            return uri;
          }

          // Two groups of fields: a change in either rewrites the row, but only this first group,
          // which holds thumb and media_link, notifies observers; a change limited to the second
          // group is stored without a notification.
          boolean requiresImageUpdate = hasChanged(oldEntry, initialValues, Arrays.asList(
              TABLE_ENTRY_COLUMN_TITLE,
              TABLE_ENTRY_COLUMN_PUBDATE,
              TABLE_ENTRY_COLUMN_UPDATED,
              TABLE_ENTRY_COLUMN_THUMB,
              TABLE_ENTRY_COLUMN_MEDIA_LINK
          ));
          boolean contentChanged = hasChanged(oldEntry, initialValues, Arrays.asList(
              TABLE_ENTRY_COLUMN_DESCRIPTION,
              TABLE_ENTRY_COLUMN_SUMMARY,
              TABLE_ENTRY_COLUMN_CONTENT,
              TABLE_ENTRY_COLUMN_LINK,
              TABLE_ENTRY_COLUMN_AUTHOR,
              TABLE_ENTRY_COLUMN_LAST_UPDATE
          ));

          if (requiresImageUpdate || contentChanged) {
            uri = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, entryId);
            db.update(ENTRIES_TABLE, initialValues, TABLE_KEY_ID + "=?", new String[]{String.valueOf(entryId)});
            assert uri != null;
              if (requiresImageUpdate) {
                notifyChange(uri);
              }
            return uri;
          } else {
            // No compared field differs, so the row is left as is and only its URI is returned.
            return ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, entryId);
          }
        } else {
          try {
            // db.insert returns -1 on failure; the exception thrown for that is caught below.
            rowId = db.insert(ENTRIES_TABLE, TABLE_ENTRY_COLUMN_TITLE, initialValues);
            if (rowId < 0L) {
              throw new IllegalStateException("could not insert content values: " + initialValues);
            }
            uri = ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, rowId);

            // The thumbnail file name needs the new row id, so the _data path is set only after
            // the insert and written by a second update; an entry without a thumb gets an empty
            // _data.
            if (thumb != null && !thumb.equals("")) {
              if (!cacheDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
              }

              // The cache file path, for example "thumb_42.bmp" for row 42.
              String thumbPath = new File(cacheDir, "thumb_" + rowId + ".bmp").getPath();
              initialValues.put(TABLE_ENTRY_COLUMN_DATA, thumbPath);
            } else {
              initialValues.put(TABLE_ENTRY_COLUMN_DATA, "");
            }

            db.update(ENTRIES_TABLE, initialValues, TABLE_KEY_ID + "=?", new String[]{String.valueOf(rowId)});

            assert uri != null;
            notifyChange(uri);
            return uri;
          } catch (Exception e) {
            // If the insert fails, execution leaves the switch and returns null, as entryId is
            // still null here.
            e.getMessage();
          }
        }
        break;
      case CHANNELS:
        // Missing columns are defaulted first, so two channels that both lack a title, or both
        // lack a link, match each other in findChannelId and only the first is stored.
        if (!initialValues.containsKey(TABLE_CHANNEL_COLUMN_TITLE)) {
          initialValues.put(TABLE_CHANNEL_COLUMN_TITLE, Resources.getSystem().getString(android.R.string.untitled));
        }
        if (!initialValues.containsKey(TABLE_CHANNEL_COLUMN_LINK)) {
          initialValues.put(TABLE_CHANNEL_COLUMN_LINK, "");
        }
        if (!initialValues.containsKey(TABLE_CHANNEL_COLUMN_LAST_UPDATE)) {
          initialValues.put(TABLE_CHANNEL_COLUMN_LAST_UPDATE, "");
        }
        // If a channel with the same title or link exists (each is UNIQUE), its URI is returned and
        // nothing is written or notified.
        channelId = findChannelId(db, (String)initialValues.get(TABLE_CHANNEL_COLUMN_TITLE), (String)initialValues.get(TABLE_CHANNEL_COLUMN_LINK));
        if (channelId == null) {
          rowId = db.insert(CHANNELS_TABLE, TABLE_CHANNEL_COLUMN_TITLE, initialValues);
          if (rowId < 0L) {
            // A -1 from db.insert, for instance on a clash with a UNIQUE title or link, reaches
            // the caller as an IllegalStateException.
            throw new IllegalStateException("could not insert content values: " + initialValues);
          }
          uri = ContentUris.withAppendedId(FeedContract.ChannelsTable.CONTENT_URI, rowId);
          assert uri != null;
          notifyChange(uri);
          return uri;
        } else {
          return ContentUris.withAppendedId(FeedContract.ChannelsTable.CONTENT_URI, channelId);
        }
    }
    return entryId != null ? ContentUris.withAppendedId(FeedContract.ItemsTable.CONTENT_URI, entryId) : null;
  }

  @Override
  @SuppressWarnings("ConstantConditions")
  public final int updateRecords(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    SQLiteDatabase db = sqliteHelper.getWritableDatabase();
    int res;
    switch (uriMatcher.match(uri)) {
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
      case CHANNEL_ID:
        selection = TABLE_KEY_ID + "=" + uri.getPathSegments().get(1) +
          (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case CHANNELS:
        res = db.update(CHANNELS_TABLE, values, selection, selectionArgs);
        break;
      case ENTRY_ID:
        selection = TABLE_KEY_ID + "=" + uri.getPathSegments().get(1) +
          (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
      case ENTRIES:
        res = db.update(ENTRIES_TABLE, values, selection, selectionArgs);
        break;
    }
    notifyChange(uri);
    return res;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (uriMatcher.match(uri) != ENTRY_ID) {
      throw new IllegalArgumentException("openFile only supported for entry id");
    } else {
      try {
        return openFileHelper(uri, mode);
      } catch (FileNotFoundException e) {
        throw new FileNotFoundException();
      }
    }
  }

  @Override
  @SuppressWarnings("ConstantConditions")
  public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    // construct query based on the requested type
    String defaultSortOrder = null;
    switch (uriMatcher.match(uri)) {
      default:
        throw new IllegalArgumentException("Unknown URI " + uri);
      case CHANNELS:
        qb.setTables(CHANNELS_TABLE);
        qb.setProjectionMap(channelProjection);
        break;
      case CHANNEL_ID:
        qb.setTables(CHANNELS_TABLE);
        qb.appendWhere(TABLE_KEY_ID + "=" + uri.getPathSegments().get(1));
        break;
      case ENTRIES:
        qb.setTables(ENTRIES_TABLE);
        qb.setProjectionMap(entryProjection);
        defaultSortOrder = TABLE_ENTRY_COLUMN_PUBDATE + " DESC";
        break;
      case ENTRY_ID:
        qb.setTables(ENTRIES_TABLE);
        qb.appendWhere(TABLE_KEY_ID + "=" + uri.getPathSegments().get(1));
        break;
      case ENTRIESLIST_CHANNEL_ID:
        qb.setTables(ENTRIES_TABLE);
        // For example entrieslist/7 lists entries with channel_id=7, newest pubdate first unless
        // the caller gives an order.
        qb.appendWhere("channel_id=" + uri.getPathSegments().get(1));
        qb.setProjectionMap(entryProjection);
        defaultSortOrder = TABLE_ENTRY_COLUMN_PUBDATE + " DESC";
        break;
    }
    // if no sort order is specified use the default
    String orderBy;
    // A caller sort order always wins; channel lists have no default, so no ORDER BY is added for
    // them.
    if (TextUtils.isEmpty(sortOrder)) {
      orderBy = defaultSortOrder;
    } else {
      orderBy = sortOrder;
    }
    // get the database and run the query
    SQLiteDatabase db = sqliteHelper.getReadableDatabase();
    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
    // tell the cursor what uri to watch, so it knows when its source data changes
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

}
