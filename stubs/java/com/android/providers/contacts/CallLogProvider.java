/*
 * Stand-in for Android's call log provider (content://call_log/calls), which the host does not
 * have: calls put in through ContentResolver.insert, newest first by default. Changes are told to
 * the observers of content://call_log/calls itself, as Android does.
 */
package com.android.providers.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.android.providers.TableProvider;

public class CallLogProvider extends TableProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, is_read INTEGER DEFAULT 0, new INTEGER DEFAULT 1,"
                        + " date INTEGER, duration INTEGER DEFAULT 0)",
        };
    }

    @Override
    protected String table(Uri uri) {
        return "calls";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder != null ? sortOrder : CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    @Override
    protected void notifyChange(Uri uri) {
        super.notifyChange(CallLog.Calls.CONTENT_URI);
    }
}
