/*
 * Watches the call log and tells native code when the presence of unread missed calls changes.
 * register subscribes to the call-log URI and records the current state; each change notification
 * queries again and calls missedCallsChanged only when the boolean flips, so changes that leave it
 * the same stay silent. unregister stops observing and resets the state to false.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;

import com.zenrovex.situations.SituationsCommon;

public class SituationsMissedCalls extends ContentObserver {
    
    public void register() {
        // With notifyForDescendants false, only changes reported on the call-log URI itself reach
        // onChange.
        mContext.getContentResolver().registerContentObserver(Calls.CONTENT_URI, false, this);
        mMissedCalls = isMissedCalls();
    }
    
    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(this);
        mMissedCalls = false;
    }
    
    public boolean isMissedCalls() {
        final String CALL_INCOMING = String.valueOf(Calls.MISSED_TYPE);
        // The selection "type=? and is_read=?", filled with MISSED_TYPE and "0", matches missed
        // calls that have not been marked read.
        StringBuffer where         = new StringBuffer().append(Calls.TYPE).append("=?").append(" and ").append(Calls.IS_READ).append("=?");
        ContentResolver resolver   = mContext.getContentResolver();
        Cursor          cursor     = resolver.query(Calls.CONTENT_URI, new String[] {Calls.TYPE}, where.toString(), new String[] { CALL_INCOMING, "0"}, Calls.DEFAULT_SORT_ORDER);
        // Any matching row is enough, e.g. a single unread missed call gives true.
        boolean         result     = (cursor.getCount() > 0);
        cursor.close();
        return result;
    }
    
    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }
    
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try {
            if (uri.equals(Calls.CONTENT_URI)) {
                boolean missedCalls = isMissedCalls();
                // Reported only when the value flips, e.g. from false to true when the first
                // unread missed call appears.
                if (missedCalls != mMissedCalls) {
                    mMissedCalls = missedCalls;
                    missedCallsChanged(missedCalls);
                }
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }

    private native void missedCallsChanged(boolean state);
    
    private Context mContext     = null;
    private boolean mMissedCalls = false;
    
    public SituationsMissedCalls() {
        // With a null handler, onChange runs on whichever thread delivers the notification instead
        // of being posted to a looper.
        super(null);
        mContext = SituationsCommon.context();
    }    
}
