/*
 * Stand-in for Android's contacts provider (content://com.android.contacts), which the host does
 * not have: contacts and their phone numbers (data/phones, with contact_id, number in data1 and
 * type in data2) put in through ContentResolver.insert. A contact has a phone number once a number
 * is added for it. phone_lookup/<number> and contacts/filter/<text> find the contacts whose number
 * matches loosely, as the platform compares numbers, or whose name starts with the text.
 */
package com.android.providers.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import com.android.providers.TableProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ContactsProvider extends TableProvider {
    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 0, custom_ringtone TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER)",
        };
    }

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0).equals("data") ? "data" : "contacts";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri inserted = super.insert(uri, values);
        if (table(uri).equals("data")) {
            mDatabase.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] {values.getAsLong("contact_id")});
        }
        return inserted;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.get(0).equals("phone_lookup")) {
            return find(segments.get(1), false, projection);
        }
        if (segments.size() == 3 && segments.get(1).equals("filter")) {
            return find(segments.get(2), true, projection);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    private Cursor find(String text, boolean byName, String[] projection) {
        String[] columns = projection != null ? projection : new String[] {"_id", "display_name", "number"};
        MatrixCursor found = new MatrixCursor(columns);
        Set<Long> seen = new HashSet<>();
        try (Cursor rows = mDatabase.rawQuery("SELECT contacts.*, data.data1 AS number FROM contacts JOIN data ON data.contact_id = contacts._id", null)) {
            while (rows.moveToNext()) {
                String name = rows.getString(rows.getColumnIndexOrThrow("display_name"));
                boolean matches = PhoneNumberUtils.compare(rows.getString(rows.getColumnIndexOrThrow("number")), text)
                        || (byName && name != null && name.toLowerCase(Locale.ROOT).startsWith(text.toLowerCase(Locale.ROOT)));
                if (matches && seen.add(rows.getLong(rows.getColumnIndexOrThrow("_id")))) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = rows.getString(rows.getColumnIndexOrThrow(columns[i]));
                    }
                    found.addRow(row);
                }
            }
        }
        return found;
    }
}
