/*
 * Backs both tables with one SQLiteOpenHelper built in onCreate; the database itself opens on the
 * first query or write. Every write notifies the URI it was given, and every query cursor is
 * registered on its URI, so open cursors learn of changes made through that URI.
 */
package com.raldanix.tweety.wallpaper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores FeedContract's channels and items in SQLite. The first path segment names the table,
 * a second one the row id. A channel's link and an item's link within its channel are unique:
 * inserting either again keeps the stored row. Rows come in the order they were stored, unless
 * the query orders them.
 */
public class FeedProvider extends ContentProvider {
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // link UNIQUE is what insert relies on to find an already stored channel's id.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                // SQLite treats NULLs as distinct in a UNIQUE constraint, so items without a link
                // never count as duplicates, while a repeated empty link does.
                db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER, title TEXT, summary TEXT,"
                        + " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT,"
                        + " thumb TEXT, UNIQUE (channel_id, link))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A second segment, as in items/5, replaces the caller's selection and arguments with _id
        // = '5'.
        if (uri.getPathSegments().size() > 1) {
            selection = "_id = ?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        }
        // _id is the default order; as an INTEGER PRIMARY KEY it is the rowid SQLite assigns on
        // insert.
        Cursor cursor = helper.getReadableDatabase().query(uri.getPathSegments().get(0), projection,
                selection, selectionArgs, null, null, (sortOrder == null) ? "_id" : sortOrder);
        // Lets the cursor's observers hear the notifyChange calls that the writes below make.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = uri.getPathSegments().get(0);
        // CONFLICT_IGNORE leaves the stored row untouched and returns -1 instead of throwing.
        long id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (id == -1 && table.equals("channels")) {
            // A channel already stored under this link still yields its existing _id; an ignored
            // item keeps -1, so its returned URI ends in -1.
            id = DatabaseUtils.longForQuery(db, "SELECT _id FROM channels WHERE link = ?",
                    new String[]{values.getAsString("link")});
        }
        // Notified even when the insert was ignored.
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(uri.getPathSegments().get(0), values, selection, selectionArgs);
        // Notified even when no row changed, so observers requery whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(uri.getPathSegments().get(0), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME types are declared for either table.
        return null;
    }
}
