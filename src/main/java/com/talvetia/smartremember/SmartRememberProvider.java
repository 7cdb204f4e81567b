/*
 * Serves the reminder table over a content URI: the collection URI addresses all rows and an id
 * URI addresses one. Query, update and delete all pass through where and whereArgs, which narrow
 * the caller's selection to the row of an id URI and reject any other URI. Each write notifies
 * observers of the URI it was given, and query registers its cursor for changes on that URI, so
 * open lists see the new data. The database file and its single table are created on first use by
 * the helper built in onCreate.
 */
package com.talvetia.smartremember;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the reminders at content://com.talvetia.smartremember/allarmi from the SQLite table
 * allarmi; .../allarmi/<id> is one row.
 */
public class SmartRememberProvider extends ContentProvider {
    /**
     * Codes UriMatcher returns for the collection path and for the path with a numeric id.
     */
    private static final int ALLARMI = 1;
    private static final int ALLARME_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The "#" in the second path matches only numeric segments, so a non-numeric last segment
        // gets no match and fails in where.
        MATCHER.addURI("com.talvetia.smartremember", "allarmi", ALLARMI);
        MATCHER.addURI("com.talvetia.smartremember", "allarmi/#", ALLARME_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "smartremember.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The column order matches SmartRememberAlarm.Columns.ALARM_QUERY_COLUMNS, which
                // the alarm constructor reads by index; tipo defaults to 'P', the value used for
                // principal rows, as opposed to 'S' for snooze rows.
                db.execSQL("CREATE TABLE allarmi (_id INTEGER PRIMARY KEY, hour INTEGER DEFAULT 0, "
                        + "minutes INTEGER DEFAULT 0, daysofweek INTEGER DEFAULT 0, "
                        + "alarmtime INTEGER DEFAULT 0, enabled INTEGER DEFAULT 0, "
                        + "gruppo INTEGER DEFAULT 0, conferma INTEGER DEFAULT 0, "
                        + "attesa INTEGER DEFAULT 0, tipo TEXT DEFAULT 'P', "
                        + "message TEXT DEFAULT '', unasolavolta INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * An id URI narrows the selection to its row, whose id goes first in the arguments.
     */
    private static String where(Uri uri, String selection) {
        // For example, .../allarmi/7 with selection "enabled = ?" becomes "(_id = ?) AND (enabled
        // = ?)"; with a null selection it is just "_id = ?".
        switch (MATCHER.match(uri)) {
        case ALLARMI:
            return selection;
        case ALLARME_ID:
            return DatabaseUtils.concatenateWhere("_id = ?", selection);
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (MATCHER.match(uri) != ALLARME_ID) {
            return selectionArgs;
        }
        // The id is placed before the caller's arguments to match "_id = ?" coming first in where;
        // with .../allarmi/7 and arguments {"1"} the result is {"7", "1"}.
        String[] id = {uri.getLastPathSegment()};
        return selectionArgs == null ? id : DatabaseUtils.appendSelectionArgs(id, selectionArgs);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // where is evaluated before whereArgs, so an unknown URI throws IllegalArgumentException
        // before any database access.
        Cursor c = mOpenHelper.getReadableDatabase().query("allarmi", projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws on failure instead of returning -1; the URI is not matched here,
        // and the returned URI is always built on CONTENT_URI with the new row id.
        long id = mOpenHelper.getWritableDatabase().insertOrThrow("allarmi", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(SmartRememberAlarm.Columns.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; observers are notified even when that number is
        // zero.
        int count = mOpenHelper.getWritableDatabase().update("allarmi", values,
                where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete("allarmi",
                where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
