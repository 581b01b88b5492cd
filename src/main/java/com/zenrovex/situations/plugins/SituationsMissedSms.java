/*
 * Watches the SMS inbox and tells native code when the presence of unread messages changes.
 * register observes the inbox and everything under it and records the current state; each change
 * counts the rows with read = 0 again and calls missedSmsChanged only when the result flips.
 * unregister stops observing and resets the state to false.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.zenrovex.situations.SituationsCommon;

public class SituationsMissedSms extends ContentObserver {
    
    public void register() {
        // notifyForDescendants is true, so changes to individual message URIs under the inbox also
        // arrive.
        mContext.getContentResolver().registerContentObserver(SMS_INBOX, true, this);
        mMissedSms = isMissedSms();
    }
    
    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(this);
        mMissedSms = false;
    }
    
    public boolean isMissedSms() {
    	boolean result = false;
    	try {
	        ContentResolver contentResolver = mContext.getContentResolver();
	        // Any failure in the query or count is logged and read as no unread messages.
	        Cursor          cursor          = contentResolver.query(SMS_INBOX, null, "read = 0", null, null);
	        if (cursor.getCount() > 0) result = true;
	        cursor.close();
	    } catch (Throwable e) { e.printStackTrace(); }
        return result;
    }
    
    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }
    
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try {
            // Unlike the call-log observer, every notification triggers a new count whatever its
            // URI, including the null passed by the one-argument overload.
            boolean missedSms = isMissedSms();
            if (missedSms != mMissedSms) {
                mMissedSms = missedSms;
                missedSmsChanged(missedSms);
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }

    private native void missedSmsChanged(boolean state);
    
    private       Context mContext     = null;
    private       boolean mMissedSms   = false;
    
    private final Uri     SMS_INBOX = Uri.parse("content://sms/inbox/");
    
    public SituationsMissedSms() {
        super(null);
        mContext = SituationsCommon.context();
    }    
}
