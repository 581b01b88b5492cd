/*
 * Exposes the device calendar provider to native code as JSON text and signals any change within
 * it. register watches the whole calendar authority, descendants included. Every change calls
 * dataChanged with no detail, so native code must reread through calendars() or activeItems().
 * Both readers return "" on failure and "[]" when nothing matches.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.zenrovex.situations.SituationsCommon;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationsCalendar extends ContentObserver
{
	// Java callbacks

	private native void dataChanged();

	// Java implementation

	private Context mContext = null;

	public SituationsCalendar()
	{
		super(null);

		mContext = SituationsCommon.context();
	}

	@Override
	public void onChange(boolean selfChange)
	{
		// Passing null is harmless here because the two-argument version ignores the URI.
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri)
	{
		try
		{
			dataChanged();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void register()
	{
		try
		{
			Uri uri = Uri.parse("content://com.android.calendar");
			// notifyForDescendants is true, so changes under any calendar path, such as events or
			// instances, trigger onChange.
			mContext.getContentResolver().registerContentObserver(uri, true, this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public void unregister()
	{
		try
		{
			mContext.getContentResolver().unregisterContentObserver(this);
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	public String calendars()
	{
		String ret = "";

		try
		{
			JSONArray jArray = new JSONArray();

			Uri uri = Uri.parse("content://com.android.calendar/calendars");
			String[] projection = new String[] { "_id", "name", "calendar_displayName" };
			Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

			// A null cursor ends the loop at once and produces "[]".
			while(cursor != null && cursor.moveToNext())
			{
				String id = cursor.getString(0);
				// Prefers the display name and falls back to the internal name when it is missing or
				// the empty string.
				String name = cursor.getString(2);

				if(name == null || "".equals(name))
					name = cursor.getString(1);

				JSONObject jObject = new JSONObject();
				jObject.put("id", id);
				jObject.put("name", name);

				jArray.put(jObject);
			}

			if(cursor != null)
				cursor.close();

			ret = jArray.toString();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return ret;
	}

	public String activeItems()
	{
		String ret = "";

		try
		{
			JSONArray jArray = new JSONArray();

			ContentResolver cr = mContext.getContentResolver();
			// instances/when takes the window's begin and end in epoch milliseconds as two
			// appended path segments.
			Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
			long now = new Date().getTime();
			// 24 * 3600000 = 86,400,000 ms, so the window runs from one day before now to one day
			// after.
			ContentUris.appendId(builder, now - (24 * 3600000));
			ContentUris.appendId(builder, now + (24 * 3600000));

			String[] projection = new String[] { "calendar_id", "begin", "end", "title", "description", "eventLocation", "hasAlarm", "rrule", "allDay", "availability" };
			String selection = null;
			String[] selectionArgs = null;
			Cursor cursor = cr.query(builder.build(), projection, selection, selectionArgs, "startDay ASC, startMinute ASC");

			while(cursor != null && cursor.moveToNext())
			{
				JSONObject jObject = new JSONObject();

				// Each row has its own try, so a row that fails to read is skipped and the others
				// are still returned.
				try
				{
					jObject.put("calendarId", cursor.getString(0));
					jObject.put("begin", cursor.getString(1));
					jObject.put("end", cursor.getString(2));
					jObject.put("title", cursor.getString(3));
					jObject.put("description", cursor.getString(4));
					jObject.put("eventLocation", cursor.getString(5));
					jObject.put("hasAlarm", cursor.getString(6));
					jObject.put("rrule", cursor.getString(7));
					jObject.put("allDay", cursor.getString(8));
					// Every column except availability is passed on as a string, including the
					// numeric begin, end and flag values.
					jObject.put("availability", cursor.getInt(9));
					jArray.put(jObject);
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}
			}

			if(cursor != null)
				cursor.close();

			ret = jArray.toString();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}

		return ret;
	}
}
