/*
 * Keeps feed entries in one SQLite table and serves them through the content provider interface.
 * Query, update and delete pass their uri through where and args, which narrow a feed/# request to
 * that row id and leave a plain feed request untouched. Insert ignores its uri and writes with
 * replace-on-conflict. The helper is built in onCreate, but the file and table are only created on
 * the first getReadableDatabase or getWritableDatabase call.
 */
package pl.jallavan.mobile.persistence.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import pl.jallavan.mobile.persistence.provider.FeedContentDescriptor.FeedEntry.Cols;

/**
 * Feed entries in SQLite, for feed and feed/#.
 */
public class FeedContentProvider extends ContentProvider {

    private static final String TABLE = "feed";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "feed.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The id column is INTEGER PRIMARY KEY, so it is SQLite's rowid: a supplied id is
                // kept as is, and insert returns it.
                db.execSQL("CREATE TABLE " + TABLE + " (" + Cols.ID + " INTEGER PRIMARY KEY, "
                        + Cols.STATE + " INTEGER DEFAULT 0, " + Cols.TYPE + " TEXT, "
                        + Cols.TITLE + " TEXT, " + Cols.BODY + " TEXT, " + Cols.NAME + " TEXT, "
                        + Cols.DATE + " INTEGER, " + Cols.HOUR + " INTEGER, "
                        + Cols.MINUTE + " INTEGER, " + Cols.CREATED_AT + " INTEGER, "
                        + Cols.UPDATED_AT + " INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * For feed/# the row id joins the selection as its first parameter.
     */
    private static boolean isItem(Uri uri) {
        // Any uri the matcher does not know throws here, so query, update and delete reject it
        // before touching the database.
        switch (FeedContentDescriptor.URI_MATCHER.match(uri)) {
            case FeedContentDescriptor.FEED:
                return false;
            case FeedContentDescriptor.FEED_ID:
                return true;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        // For feed/7 with selection state = ? and args {1}, this yields the id test followed by
        // AND (state = ?), and args gives {7, 1}. The parentheses keep an OR inside the caller's
        // selection from bypassing the id test.
        return Cols.ID + " = ?" + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        // A null or empty args array still gets the one slot for the row id.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = uri.getLastPathSegment();
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * A row with the same id is replaced, so a sync may store entries again.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Replace deletes the old row and inserts a fresh one, so columns missing from values,
        // such as state, fall back to their defaults. On failure the id is -1, and the returned
        // uri ends in -1.
        long id = helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(FeedContentDescriptor.FeedEntry.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, where(uri, selection),
                args(uri, selectionArgs));
    }
}
