/*
 * Stand-in for Android's calendar provider (content://com.android.calendar), which the host does
 * not have: calendars and events put in through ContentResolver.insert, and the instances of the
 * events that overlap a span (instances/when/<begin>/<end>), one instance an event: recurrence
 * rules are kept but not expanded. Days and minutes are counted in UTC.
 */
package com.android.providers.calendar;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.android.providers.TableProvider;

import java.util.List;

public class CalendarProvider extends TableProvider {
    private static final String INSTANCES = "(SELECT _id AS event_id, calendar_id, dtstart AS begin, dtend AS end, title, description,"
            + " eventLocation, hasAlarm, rrule, allDay, availability, dtstart / 86400000 + 2440588 AS startDay,"
            + " (dtstart % 86400000) / 60000 AS startMinute FROM events WHERE dtstart < ? AND dtend > ?)";

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, calendar_displayName TEXT)",
                "CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
                        + " hasAlarm INTEGER DEFAULT 0, rrule TEXT, allDay INTEGER DEFAULT 0, availability INTEGER DEFAULT 0,"
                        + " dtstart INTEGER, dtend INTEGER)",
        };
    }

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (!segments.get(0).equals("instances")) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        // instances/when/<begin>/<end>: the span's end and begin go first, as the subquery takes them.
        String[] args = new String[2 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = segments.get(3);
        args[1] = segments.get(2);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 2, selectionArgs.length);
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(INSTANCES);
        return builder.query(mDatabase, projection, selection, args, null, null, sortOrder);
    }
}
