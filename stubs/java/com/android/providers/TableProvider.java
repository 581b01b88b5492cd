/*
 * Base of the stand-ins for Android's calendar, contacts, call log and SMS providers, which the
 * host (Robolectric) does not have: a ContentProvider over an in-memory SQLite database whose rows
 * are put in through ContentResolver.insert. Queries run as real SQL over those rows with the
 * caller's projection, selection, arguments and sort order; inserts and updates notify observers.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {
    protected SQLiteDatabase mDatabase;

    /** The statements that create the provider's tables. */
    protected abstract String[] schema();

    /** The table that holds the rows a URI names. */
    protected abstract String table(Uri uri);

    /** The condition that keeps a table to the rows a URI names, such as the inbox of all messages; null for all. */
    protected String scope(Uri uri) {
        return null;
    }

    /** Values a row inserted under a URI takes when the caller gives none, such as the inbox's type. */
    protected void defaults(Uri uri, ContentValues values) {
    }

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        for (String statement : schema()) {
            mDatabase.execSQL(statement);
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDatabase.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        defaults(uri, row);
        long id = mDatabase.insertOrThrow(table(uri), null, row);
        Uri inserted = ContentUris.withAppendedId(uri, id);
        notifyChange(inserted);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.update(table(uri), values, where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.delete(table(uri), where(uri, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Tells the observers of a changed URI. */
    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private String where(Uri uri, String selection) {
        String scope = scope(uri);
        if (scope == null) {
            return selection;
        }
        return selection == null ? scope : "(" + scope + ") AND (" + selection + ")";
    }
}
