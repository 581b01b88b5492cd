/*
 * Passes telephony events to native code: missed calls are detected by a phone-state listener,
 * incoming SMS senders arrive through this broadcast receiver, and each is reported with the other
 * party's number. register() creates and attaches the call listener on the main looper through a
 * posted runnable, while the SMS receiver and the settings observer are registered directly on the
 * calling thread. unregister() undoes both in the same split, so it is meant to follow a
 * register() call. hasContact() looks a number up in the contacts, and send() dispatches a reply
 * as a multipart SMS.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.zenrovex.situations.SituationsCommon;

import java.util.ArrayList;
import java.util.List;

public class SituationsSmsReply extends BroadcastReceiver {

    /**
     * Action of the SMS-received broadcast, used both to build the intent filter and to check the
     * action again in onReceive.
     */
    private final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private Context mContext = null;
    /**
     * Main-looper handler, so the PhoneStateListener is created, attached and detached on a thread
     * that has a looper, whichever thread calls register() or unregister().
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PhoneStateListener mPhoneStateListener = null;
    /**
     * Observes the secure setting named "assistant"; onChange is empty, so registering it triggers
     * no work here.
     */
    private ContentObserver mPermissionObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange) {
            // This plugin has no permission callback, so a change reports nothing.
        }
    };

    public SituationsSmsReply() {
        mContext = SituationsCommon.context();
    }

    public void register() {
        try {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        // A call that rang and went idle without being answered counts as missed
                        mPhoneStateListener = new PhoneStateListener() {

                            // Per-call state kept across callbacks: whether the phone rang,
                            // whether that ring was answered, and the number that rang.
                            private boolean mRinging = false;
                            private boolean mCallAnswered = false;
                            private String mCallerNumber = null;

                            @Override
                            public void onCallStateChanged(int state, String number) {
                                // A ring records the caller and clears the answered flag; a second
                                // ring before idle replaces the stored number.
                                if (state == TelephonyManager.CALL_STATE_RINGING) {
                                    mRinging = true;
                                    mCallAnswered = false;
                                    mCallerNumber = number;
                                }
                                // Answering clears the number, so the idle that ends an answered
                                // call reports nothing.
                                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                                    mRinging = false;
                                    mCallAnswered = true;
                                    mCallerNumber = null;
                                }
                                // Trace: RINGING(n) then IDLE reports missedCall(n); RINGING(n),
                                // OFFHOOK, IDLE reports nothing; an IDLE with no ring before it
                                // also reports nothing.
                                if (state == TelephonyManager.CALL_STATE_IDLE) {
                                    // A ring that supplied no number (null) is never reported,
                                    // even if unanswered.
                                    if (mRinging && !mCallAnswered && mCallerNumber != null) {
                                        try {
                                            missedCall(mCallerNumber);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Reset after every idle, so a repeated IDLE for the same call
                                    // cannot report it twice.
                                    mRinging = false;
                                    mCallAnswered = false;
                                    mCallerNumber = null;
                                }
                            }
                        };

                        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            // Registered right away, before the posted runnable has created the call listener.
            mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("assistant"), false, mPermissionObserver);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached even if the steps above threw, because their failure is caught.
        IntentFilter intentFilter = new IntentFilter(SMS_RECEIVED);
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);

        try {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // LISTEN_NONE stops the callbacks; because this is posted to the same
                        // looper as register()'s runnable, it runs after the listener was created.
                        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        mPhoneStateListener = null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });

            mContext.getContentResolver().unregisterContentObserver(mPermissionObserver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when PhoneLookup yields at least one row for the number; a null cursor, an
     * empty result or any exception gives false.
     */
    @SuppressWarnings("deprecation")
    public boolean hasContact(String number) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // The number is URI-encoded because it is appended as a path segment and may contain
            // characters such as '+' or '#'.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                result = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends only when SDK_INT is below LOLLIPOP; on later versions the call returns without
     * sending. divideMessage splits long text into SMS-sized parts, and with no sent or delivery
     * intents the outcome is not reported back.
     */
    public void send(String text, String recipient) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                SmsManager smsManager = SmsManager.getDefault();
                if (smsManager != null) {
                    ArrayList<String> message = smsManager.divideMessage(text);
                    smsManager.sendMultipartTextMessage(recipient, null, message, null, null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                try {
                    List<String> from = new ArrayList<String>();
                    // Each PDU is one SMS segment, so a long message arrives as several PDUs from
                    // the same sender.
                    Object [] pdus = (Object[])bundle.get("pdus");
                    for(int i=0; i<pdus.length; i++) {
                        SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdus[i]);
                        String phoneNumber = smsMessage.getOriginatingAddress();
                        // Senders are deduplicated in order of first appearance, e.g. PDUs from A,
                        // A, B produce smsReceived(A) then smsReceived(B), once per sender per
                        // broadcast.
                        if (!from.contains(phoneNumber)) {
                            from.add(phoneNumber);
                        }
                    }
                    for (String phoneNumber : from) {
                        smsReceived(phoneNumber);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Native callbacks implemented outside Java, each taking the other party's number.
     */
    private native void smsReceived(String from);
    private native void missedCall(String from);
}
