/*
 * Lets native code send SMS and fetch a JSON list of the contacts that have mobile numbers.
 * setUpdating(true) starts a worker thread that queries every contact and then its phone rows,
 * builds the list, reports it through contactsChanged and ends with updatingChanged(false);
 * setUpdating(false) stops the update at once and reports false itself. mThread is the shared
 * state, guarded by this instance's monitor, and the worker compares mThread with itself so that a
 * stopped or replaced worker neither reports nor clears it. register() and unregister() only
 * manage a settings observer with an empty callback.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsManager;

import com.zenrovex.situations.SituationsCommon;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class SituationsSmsSend {

    private Context mContext = null;
    /**
     * Non-null exactly while an update is in progress; read and written only under the instance
     * lock.
     */
    private Thread mThread = null;

    private ContentObserver mPermissionObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {
            // This plugin has no permission callback, so a change reports nothing.
        }
    };

    public SituationsSmsSend() {
        mContext = SituationsCommon.context();
    }

    public void register() {
        mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("assistant"), false, mPermissionObserver);
    }

    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(mPermissionObserver);
    }

    public synchronized boolean isUpdating() {
        return mThread != null;
    }

    /**
     * Idempotent: true while already running, or false while idle, changes nothing and sends no
     * notification.
     */
    public synchronized void setUpdating(boolean updating) {
        try {
            if (updating && mThread == null) {
                // Collects contacts with mobile numbers in the background
                mThread = new Thread() {

                    @Override
                    public void run() {
                        JSONArray contacts = new JSONArray();
                        try {
                            ContentResolver resolver = mContext.getContentResolver();
                            // Contacts are sorted by display name using localized collation, and
                            // the JSON array keeps that order.
                            Cursor cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                            if (cursor.getCount() > 0) {
                                while (cursor.moveToNext()) {
                                    // Contacts without any phone number are skipped without the
                                    // second query.
                                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                                        String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                        JSONArray numbers = new JSONArray();
                                        // Phone rows for this contact only, selected through a
                                        // bound parameter on CONTACT_ID.
                                        Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
                                        while (phoneCursor.moveToNext()) {
                                            // Only TYPE_MOBILE rows are kept; a contact with a
                                            // home and a mobile number contributes one entry.
                                            if (phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                                                String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                numbers.put(phone);
                                            }
                                        }
                                        phoneCursor.close();
                                        // Contacts with no mobile number are left out; each entry
                                        // has the shape {"id", "name", "numbers": [...]}.
                                        if (numbers.length() > 0) {
                                            JSONObject contact = new JSONObject();
                                            contact.put("id", id);
                                            contact.put("name", name);
                                            contact.put("numbers", numbers);
                                            contacts.put(contact);
                                        }
                                    }
                                }
                            }
                            cursor.close();

                            // The whole list is sent once, after both cursors are closed. A worker
                            // that setUpdating stopped or replaced drops it.
                            synchronized (SituationsSmsSend.this) {
                                if (mThread == this) {
                                    contactsChanged(contacts.toString());
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            // Cleared before reporting false, so isUpdating() already reads false
                            // inside the callback. A failed query ends the update as well.
                            synchronized (SituationsSmsSend.this) {
                                if (mThread == this) {
                                    mThread = null;
                                    updatingChanged(false);
                                }
                            }
                        }
                    }
                };
                // Reported before start() while the lock is held; the worker needs the same lock
                // before it can report, so true always arrives before that worker's false.
                updatingChanged(true);
                mThread.start();
            } else if (!updating && mThread != null) {
                // The queries above do not check for interruption, so the worker may run to the
                // end, but its result and its false report are dropped because mThread no longer
                // refers to it.
                mThread.interrupt();
                mThread = null;
                updatingChanged(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the reply plugin, this sends on every API level; long text is split into parts and no
     * delivery result is reported.
     */
    public void send(String text, String recipient) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            if (smsManager != null) {
                ArrayList<String> message = smsManager.divideMessage(text);
                smsManager.sendMultipartTextMessage(recipient, null, message, null, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private native void contactsChanged(String contacts);
    private native void updatingChanged(boolean active);
}
