/*
 * Stand-in for the watch's host app, which no registry serves: its registration and notification
 * providers as one SQLite store with the tables extension, source and event. A run or test
 * registers it under Robolectric in the host's place, under Registration.AUTHORITY and
 * Notification.AUTHORITY.
 */
package com.sonyericsson.extras.liveware.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;

public class HostProvider extends ContentProvider {
    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new SQLiteOpenHelper(getContext(), "host.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE extension (_id INTEGER PRIMARY KEY, extension_key TEXT, name TEXT)");
                db.execSQL("CREATE TABLE source (_id INTEGER PRIMARY KEY, extension_specific_id TEXT, name TEXT)");
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY, sourceId INTEGER, readStatus INTEGER, "
                        + "display_name TEXT, message TEXT, personal INTEGER, profile_image_uri TEXT, "
                        + "publishedTime INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!Arrays.asList("extension", "source", "event").contains(table)) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mOpenHelper.getReadableDatabase().query(table(uri), projection, selection,
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri,
                mOpenHelper.getWritableDatabase().insertOrThrow(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mOpenHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
