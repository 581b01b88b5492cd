/*
 * Bridges ringer state, incoming calls, incoming SMS senders and the contact list to native code
 * through the native callback methods. Ringer state is reduced to one profile integer: 0 for
 * silent, 1 for vibrate, and the ring-stream volume plus one for normal mode. register() hooks up
 * a settings observer, a call-state listener on the main thread and this receiver for ringer-mode
 * and SMS broadcasts; unregister() removes them again. setProfile() keeps its target in a static
 * pending field, and each ringer-mode broadcast re-applies it until profile() reads it back.
 * Contacts with phone numbers are gathered on a background thread and delivered as one JSON
 * string.
 */
package com.zenrovex.situations.plugins;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.zenrovex.situations.SituationsCommon;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationsVolumeContact extends BroadcastReceiver {

    /**
     * Static, so one pending target is shared by all instances of the receiver.
     */
    static private int mPendingProfile = -1;                                                        // -1 no pending profile

    /**
     * Reports profile() on any change under the system settings, not only ringer changes, so a
     * report can repeat the previous value.
     */
    private class SettingsObserver extends ContentObserver {
        SettingsObserver() {
            // No Handler is given, so onChange runs on the thread that delivers the change rather
            // than on the main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both overloads end in the same report, so the platform can call either one.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                profileChanged(profile());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matched against each intent's action in onReceive.
     */
    private final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    private Context mContext = null;
    private SettingsObserver mSettingsObserver = null;
    /**
     * Bound to the main looper, so the listener set-up posted by register() and the removal posted
     * by unregister() run on one thread, in posting order.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PhoneStateListener mPhoneStateListener = null;
    /**
     * Non-null only while a contact scan owns the updating state; setUpdating and the scan thread
     * both read and write it under this instance's monitor.
     */
    private Thread mThread = null;
    /**
     * Kept after the sound ends until the next playRingtone drops it or stopRingtone clears it
     * while it plays.
     */
    private Ringtone mRingtone = null;
    /**
     * Cached across calls; unlike mRingtone, a finished sound is replayed, and the field is
     * cleared only when stopNotification stops it while it plays.
     */
    private Ringtone mNotification = null;

    /**
     * Returns false below Honeycomb, where Vibrator.hasVibrator is not available, and when the
     * vibrator service is missing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static public boolean hasVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Vibrator
            Vibrator vibrator = (Vibrator) SituationsCommon.context().getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                return vibrator.hasVibrator();
            }
        }

        return false;
    }

    public SituationsVolumeContact() {
        // Platform calls use this shared context, not the context passed to onReceive.
        mContext = SituationsCommon.context();
    }

    /**
     * Receives the ringing number, or an empty string for every other call state.
     */
    private native void incomingCallChanged(String number);

    private native void smsReceived(String number);

    private native void contactsChanged(String contacts);

    private native void updatingChanged(boolean updating);

    private native void profileChanged(int profile);

    /**
     * The settings observer is registered at once, the call listener later on the main thread, and
     * the receiver last; a failure in the first two steps is printed and does not stop the
     * receiver registration.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void register() {
        try {
            mSettingsObserver = new SettingsObserver();
            mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);
            mHandler.post(new Runnable() {                                                          // Android main thread to access phone state listener
                @Override
                public void run() {
                    try {
                        mPhoneStateListener = new PhoneStateListener() {
                            @Override
                            public void onCallStateChanged(int what, String number) {
                                try {
                                    if (what == TelephonyManager.CALL_STATE_RINGING) {
                                        incomingCallChanged(number);
                                    } else {
                                        incomingCallChanged("");
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        TelephonyManager telephony = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        telephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    } catch(Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Throwable e) {
            e.printStackTrace();
        }

        // One receiver handles both actions; onReceive tells them apart by the action string.
        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(SMS_RECEIVED);
        mContext.registerReceiver(this, filter);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void unregister() {
        mContext.unregisterReceiver(this);
        try {
            // Posted like the registration, so a removal always runs after a registration that is
            // still queued and never overlaps it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        TelephonyManager telephony = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        telephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        mPhoneStateListener = null;
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        mSettingsObserver = null;
    }

    public int min() {
        return 0;
    }

    public int max() {
        // profile() in normal mode is one above the stream volume, so its highest value is this
        // result plus one; 0 is returned without an AudioManager.
        AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            return audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        } else {
            return 0;
        }
    }

    public synchronized boolean isUpdating() {
        // Reads mThread under the same monitor that the scan thread holds when it clears the
        // field.
        return (mThread != null);
    }

    /**
     * Starting while a scan runs, or stopping when none runs, does nothing and sends no callback.
     * Stopping interrupts the thread, but the queries do not check the interrupt, so the thread
     * runs on; the mThread == this checks below make it skip its results and its own
     * updatingChanged(false).
     */
    public synchronized void setUpdating(boolean update) {
        try {
            if (update) {
                if (mThread == null) {
                    mThread = new Thread() {
                        @Override
                        public void run() {
                            JSONArray array = new JSONArray();

                            try {
                                ContentResolver cr = mContext.getContentResolver();
                                // Ordered by display name with localized collation, so the JSON
                                // array keeps that order.
                                Cursor contacts = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                                if (contacts.getCount() > 0) {
                                    while (contacts.moveToNext()) {
                                        // Contacts flagged as having no phone number are skipped
                                        // before the per-contact phone query.
                                        if (contacts.getInt(contacts.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                                            String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
                                            String name = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                                            JSONArray numbers = new JSONArray();
                                            // One query per contact, selecting the phone rows
                                            // whose CONTACT_ID equals this contact's _ID.
                                            Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                            while (phones.moveToNext()) {
                                                String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                numbers.put(number);
                                            }
                                            phones.close();

                                            // Only contacts whose phone query returned rows are
                                            // listed, each as
                                            // {"id":"12","name":...,"numbers":[...]}, with the id
                                            // stored as a string.
                                            if (numbers.length() > 0) {
                                                JSONObject contact = new JSONObject();
                                                contact.put("id", id);
                                                contact.put("name", name);
                                                contact.put("numbers", numbers);

                                                array.put(contact);
                                            }
                                        }
                                    }
                                }
                                contacts.close();

                                // A scan that setUpdating stopped or replaced drops its list.
                                synchronized (SituationsVolumeContact.this) {
                                    if (mThread == this) {
                                        contactsChanged(array.toString());
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            } finally {
                                // Cleared before updatingChanged(false), so isUpdating() reads
                                // false inside that callback. A failed query ends the scan as well.
                                synchronized (SituationsVolumeContact.this) {
                                    if (mThread == this) {
                                        mThread = null;
                                        updatingChanged(false);
                                    }
                                }
                            }
                        }
                    };

                    // Sent before start(). setUpdating holds the monitor until it returns, so the
                    // thread's synchronized blocks cannot run earlier, and native code sees true
                    // before the list or the closing false.
                    updatingChanged(true);
                    mThread.start();
                }
            } else {
                if (mThread != null) {
                    mThread.interrupt();
                    mThread = null;
                    // Reported here because the interrupted thread's mThread == this checks now
                    // fail and it sends nothing.
                    updatingChanged(false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public int profile() {
        // Example: normal mode with ring volume 5 gives 6, silent gives 0 and vibrate gives 1; an
        // unknown mode or a missing AudioManager gives -1.
        AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            int mode = audio.getRingerMode();

            if (mode == AudioManager.RINGER_MODE_SILENT) {
                return 0;
            } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
                return 1;
            } else if (mode == AudioManager.RINGER_MODE_NORMAL) {
                return audio.getStreamVolume(AudioManager.STREAM_RING) + 1;
            }
        }

        return -1;
    }

    public void setProfile(int profile) {
        int p = profile();

        // A target of -1, or one that equals the current profile, only cancels a pending retry;
        // nothing is written and no callback is sent.
        if (profile == -1 || profile == p) {
            mPendingProfile = -1;
        } else {
            // Stored before writing, so the ringer-mode broadcast raised by setRingerMode
            // re-enters setProfile. If profile() then matches, the pending value is cleared;
            // otherwise it is written again, and each later ringer broadcast repeats this until
            // the value sticks.
            mPendingProfile = profile;

            try {
                AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                if (audio != null) {
                    switch (profile) {
                        case 0:
                            // The ring volume is set to 0 and the stream is muted before the mode
                            // switches to silent.
                            audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                            audio.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_MUTE, 0);
                            audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            break;
                        case 1:
                            audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
                            audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            break;
                        default:
                            // Example: profile 4 sets ring volume 3 and then normal mode, so
                            // profile() reads 4 once the write sticks.
                            audio.setStreamVolume(AudioManager.STREAM_RING, profile - 1, 0);
                            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }
                }
                
                // Reports the profile the device actually reached, which can differ from the
                // requested one.
                profileChanged(profile());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean compareNumbers(String number1, String number2) {
        // Uses the platform's phone number matching, so differently formatted forms of one number
        // can compare equal.
        return PhoneNumberUtils.compare(number1, number2);
    }

    /**
     * Does nothing below Android M.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void playRingtone(String number) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A playing ringtone is kept so it can still be stopped; one that ended on its own
            // belonged to an earlier caller, so it is dropped.
            if (mRingtone != null && mRingtone.isPlaying()) {
                return;
            }
            mRingtone = null;

            // Reads the custom ringtone of the first contact row that the contacts filter URI
            // returns for the encoded number; a null cursor, no row or no custom ringtone falls
            // back to the default ringtone below.
            Uri numberUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE};
            Cursor contact = mContext.getContentResolver().query(numberUri, projection, null, null, null);
            if (contact != null) {
                String sound = null;
                if (contact.moveToFirst()) {
                    int column = contact.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE);
                    sound = contact.getString(column);
                }
                contact.close();

                if (sound != null) {
                    mRingtone = RingtoneManager.getRingtone(mContext, Uri.parse(sound));
                }
            }

            if (mRingtone == null) {
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                mRingtone = RingtoneManager.getRingtone(mContext, sound);
            }

            // Plays only if getRingtone returned an object.
            if (mRingtone != null && !mRingtone.isPlaying()) {
                mRingtone.play();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void stopRingtone() {
        // Only a playing sound is stopped and released; a finished one stays in the field for
        // playRingtone to drop.
        if (mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
            mRingtone = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void playNotification(String number) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Up to three lookups, each tried only if the previous getRingtone returned null: the
            // default notification URI, the actual default notification URI, then any valid
            // ringtone URI. A sound cached by an earlier call is replayed without a lookup.
            if (mNotification == null) {
                Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                mNotification = RingtoneManager.getRingtone(mContext, sound);
            }

            if (mNotification == null) {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION);
                mNotification = RingtoneManager.getRingtone(mContext, uri);
            }

            if (mNotification == null) {
                Uri uri = RingtoneManager.getValidRingtoneUri(mContext);
                mNotification = RingtoneManager.getRingtone(mContext, uri);
            }

            // A sound that is still playing is not restarted.
            if (mNotification != null && !mNotification.isPlaying()) {
                mNotification.play();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void stopNotification() {
        if (mNotification != null && mNotification.isPlaying()) {
            mNotification.stop();
            // Cleared, so the next playNotification resolves the sound again.
            mNotification = null;
        }
    }

    /**
     * Returns the length in milliseconds of the default notification sound, or 0 when no player
     * can be created for it.
     */
    public int notificationDuration() {
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mp = MediaPlayer.create(mContext, uri);
        if (mp != null) {
            int duration = mp.getDuration();
            // The player is released at once because only its duration is needed.
            mp.release();
            return duration;
        }

        return 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                try {
                    // A message split over several PDUs yields one smsReceived call per distinct
                    // sender, in first-seen order; for example, three PDUs from one number give
                    // one callback.
                    List<String> numbers = new ArrayList<>();
                    // Each element of the "pdus" extra is one raw PDU byte array.
                    Object[] pdus = (Object[]) bundle.get("pdus");

                    for (int i = 0; i < pdus.length; i++) {
                        SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        String number = message.getOriginatingAddress();
                        if (!numbers.contains(number)) {
                            numbers.add(number);
                        }
                    }

                    for (String number : numbers) {
                        smsReceived(number);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            // Runs on every ringer-mode change, including the one caused by setProfile's own
            // setRingerMode.
            if (mPendingProfile >= 0) {
                setProfile(mPendingProfile);
            }
        }
    }
}
