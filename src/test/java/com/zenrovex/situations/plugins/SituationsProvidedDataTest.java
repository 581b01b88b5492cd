/*
 * Runs the plugins that query the calendar, contacts, call-log and SMS providers against provider
 * classes registered under Android's authorities, checking what each query returns and what each
 * plugin reports to the native log when rows change. Rows go in through one resolver, and the main
 * looper is idled after each so that content observers fire before the next assertion. The
 * contacts provider can be stalled or made to refuse, and both switches are static, so a test that
 * sets them must undo them.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.providers.calendar.CalendarProvider;
import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsProvider;
import com.android.providers.telephony.SmsProvider;
import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The plugins that read Android's providers; the providers are the stand-ins, registered as the OS does. */
@RunWith(RobolectricTestRunner.class)
public class SituationsProvidedDataTest {
    /** The contacts provider, held up while a test needs a scan to be still running. */
    public static class Contacts extends ContactsProvider {
        /**
         * Starts at count zero, so await returns at once; a test swaps in a latch of one to stall
         * each contacts query until it counts down, and the spent latch stays at zero for later
         * tests.
         */
        static CountDownLatch sHold = new CountDownLatch(0);
        /**
         * When set, each contacts query fails as a missing permission would; it outlives a single
         * test, so tests reset it to false.
         */
        static boolean sDenied;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                sHold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (sDenied) {
                throw new SecurityException("Permission Denial: reading contacts requires READ_CONTACTS");
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    private SituationsService mService;
    private ContentResolver mResolver;

    /**
     * Runs before each test: a fresh service and the four providers, bound to the authorities the
     * plugins resolve.
     */
    @Before
    public void registerProviders() {
        mService = NativeLog.startService();
        mResolver = mService.getContentResolver();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /**
     * Takes alternating column and value arguments and stores each value as text, so the number 2
     * becomes "2"; an odd count throws ArrayIndexOutOfBoundsException. The idle lets observers
     * registered by a plugin see the insert.
     */
    private Uri put(String uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        Uri row = mResolver.insert(Uri.parse(uri), values);
        shadowOf(getMainLooper()).idle();
        return row;
    }

    /**
     * The contacts get ids 1 to 4 in insert order, as later expected ids show. In the phone rows
     * data2 is the number type: 2 mobile, 1 home, 3 work. Contact 2 has a mobile and a home
     * number, contact 3 only a work number, and contact 4 none.
     */
    private void contacts() {
        put("content://com.android.contacts/contacts", "display_name", "Cecil");
        put("content://com.android.contacts/contacts", "display_name", "Ann", "custom_ringtone", "content://media/internal/audio/media/7");
        put("content://com.android.contacts/contacts", "display_name", "Bob");
        put("content://com.android.contacts/contacts", "display_name", "Dave");
        put("content://com.android.contacts/data/phones", "contact_id", 1, "data1", "0451111111", "data2", 2);
        put("content://com.android.contacts/data/phones", "contact_id", 2, "data1", "0401234567", "data2", 2);
        put("content://com.android.contacts/data/phones", "contact_id", 2, "data1", "091234567", "data2", 1);
        put("content://com.android.contacts/data/phones", "contact_id", 3, "data1", "097654321", "data2", 3);
    }

    @Test
    public void calendarListsCalendarsAndTheItemsAroundNow() throws Exception {
        // The second calendar's display name is empty, so the expected list falls back to its
        // plain name.
        put("content://com.android.calendar/calendars", "name", "work", "calendar_displayName", "Work");
        put("content://com.android.calendar/calendars", "name", "home", "calendar_displayName", "");
        // Events sit at hour offsets from now: one began an hour ago, one starts in two hours, one
        // in 170 hours, about a week ahead.
        long now = System.currentTimeMillis(), hour = 3600000;
        put("content://com.android.calendar/events", "calendar_id", 1, "title", "Later", "dtstart", now + 2 * hour, "dtend", now + 3 * hour, "availability", 1);
        put("content://com.android.calendar/events", "calendar_id", 2, "title", "Now", "dtstart", now - hour, "dtend", now + hour);
        put("content://com.android.calendar/events", "calendar_id", 2, "title", "Next week", "dtstart", now + 170 * hour, "dtend", now + 171 * hour);
        SituationsCalendar calendar = new SituationsCalendar();
        assertEquals("[{\"id\":\"1\",\"name\":\"Work\"},{\"id\":\"2\",\"name\":\"home\"}]", calendar.calendars());
        // Only the running event and the one two hours ahead are active. Items come ordered by
        // begin time, with begin as a millisecond string and availability passed through.
        JSONArray items = new JSONArray(calendar.activeItems());
        assertEquals(2, items.length());
        assertEquals("Now", items.getJSONObject(0).getString("title"));
        assertEquals("Later", items.getJSONObject(1).getString("title"));
        assertEquals(String.valueOf(now + 2 * hour), items.getJSONObject(1).getString("begin"));
        assertEquals(1, items.getJSONObject(1).getInt("availability"));

        calendar.register();
        // Once registered, a single insert must give exactly one dataChanged report.
        put("content://com.android.calendar/events", "calendar_id", 1, "title", "New", "dtstart", now, "dtend", now + hour);
        assertEquals("[SituationsCalendar.dataChanged()]", NativeLog.calls().toString());
    }

    @Test
    public void missedCallsAndMessagesReportOnlyFlips() {
        SituationsMissedCalls calls = new SituationsMissedCalls();
        SituationsMissedSms sms = new SituationsMissedSms();
        // Before registering there is an unread call of type 1, incoming, and a read message, so
        // neither plugin finds anything missed.
        put("content://call_log/calls", "number", "0401234567", "type", 1, "is_read", 0);
        put("content://sms/inbox", "address", "0401234567", "body", "hi", "read", 1);
        assertFalse(calls.isMissedCalls());
        assertFalse(sms.isMissedSms());
        calls.register();
        sms.register();
        // Type 3 is a missed call. Two missed calls and two unread messages follow, yet each
        // plugin must report true only once, since only a flip of the flag is reported.
        put("content://call_log/calls", "number", "0401234567", "type", 3, "is_read", 0);
        put("content://call_log/calls", "number", "0501234567", "type", 3, "is_read", 0);
        put("content://sms/inbox", "address", "0401234567", "body", "call me", "read", 0);
        put("content://sms/inbox", "address", "0401234567", "body", "now", "read", 0);
        assertTrue(calls.isMissedCalls());
        ContentValues read = new ContentValues();
        read.put("is_read", 1);
        // Marking every row read flips both flags back to false; the idle below delivers both
        // updates.
        mResolver.update(Uri.parse("content://call_log/calls"), read, null, null);
        read = new ContentValues();
        read.put("read", 1);
        mResolver.update(Telephony.Sms.Inbox.CONTENT_URI, read, null, null);
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsMissedCalls.missedCallsChanged(true), SituationsMissedSms.missedSmsChanged(true), "
                + "SituationsMissedCalls.missedCallsChanged(false), SituationsMissedSms.missedSmsChanged(false)]", NativeLog.calls().toString());
    }

    @Test
    public void smsReplyReportsSendersMissedCallsAndKnowsContacts() {
        contacts();
        SituationsSmsReply reply = new SituationsSmsReply();
        reply.register();
        // The user changes the default assistant: the registered plugin goes on.
        Settings.Secure.putString(mResolver, "assistant", "com.example.assistant/.Assistant");
        shadowOf(getMainLooper()).idle();
        // Drops what registering and the settings change logged, so only the reports below remain.
        NativeLog.clear();
        // Two messages from one sender in one broadcast must give a single report.
        mService.sendBroadcast(NativeLog.smsReceived("+358401234567", "+358401234567"));
        shadowOf(getMainLooper()).idle();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) mService.getSystemService(Context.TELEPHONY_SERVICE));
        // Three sequences: ringing then idle, a missed call; ringing, answered, idle; and an
        // outgoing call. Only the first must be reported, with the ringing number.
        int[][] calls = {
                {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_IDLE},
                {TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE},
                {TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE},
        };
        for (int[] call : calls) {
            for (int state : call) {
                telephony.setCallState(state, state == TelephonyManager.CALL_STATE_RINGING ? "0501112233" : null);
            }
        }
        assertEquals("[SituationsSmsReply.smsReceived(+358401234567), SituationsSmsReply.missedCall(0501112233)]", NativeLog.calls().toString());

        // The contact stored as 0401234567 must match the same number in international form with
        // spaces; the unknown caller must not.
        assertTrue(reply.hasContact("+358 40 123 4567"));
        assertFalse(reply.hasContact("0501112233"));
        // The test expects this send to leave no multipart message on the SMS manager.
        reply.send("ok", "0401234567");
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
        reply.unregister();
    }

    @Test
    public void smsSendListsMobileNumbersByNameAndSends() throws Exception {
        contacts();
        SituationsSmsSend send = new SituationsSmsSend();
        // Starts a contacts scan, and await blocks until its end is reported. Only contacts with a
        // mobile number appear, sorted by name, each with just its mobile numbers: contact 2 loses
        // its home number, and contacts 3 and 4 drop out.
        send.setUpdating(true);
        NativeLog.await("SituationsSmsSend.updatingChanged(false)");
        assertEquals("[SituationsSmsSend.updatingChanged(true), SituationsSmsSend.contactsChanged([{\"id\":\"2\",\"name\":\"Ann\",\"numbers\":[\"0401234567\"]},"
                + "{\"id\":\"1\",\"name\":\"Cecil\",\"numbers\":[\"0451111111\"]}]), SituationsSmsSend.updatingChanged(false)]", NativeLog.calls().toString());

        NativeLog.clear();
        // A latch of one stalls the query, so the scan is still running when it is turned off.
        Contacts.sHold = new CountDownLatch(1);
        send.setUpdating(true);
        send.setUpdating(false);
        // Releasing the latch lets the stale query finish, and the sleep gives it time to report;
        // its result must be dropped, and the second log entry must be the end of the update.
        Contacts.sHold.countDown();
        Thread.sleep(500);
        assertFalse(NativeLog.calls().toString(), NativeLog.calls().toString().contains("contactsChanged"));
        assertEquals("SituationsSmsSend.updatingChanged(false)", NativeLog.calls().get(1));

        // Without the contacts permission the query fails, and the update still ends.
        NativeLog.clear();
        // The query now throws SecurityException; the update must still report its end and leave
        // isUpdating false.
        Contacts.sDenied = true;
        send.setUpdating(true);
        NativeLog.await("SituationsSmsSend.updatingChanged(false)");
        Contacts.sDenied = false;
        assertFalse(send.isUpdating());

        // A new char array holds only zero chars, so the replace yields 200 'x'. That is over the
        // 160 characters of one GSM 7-bit SMS, and at 153 per part of a multipart message it takes
        // two parts.
        String text = new String(new char[200]).replace('\0', 'x');
        send.send(text, "0401234567");
        assertEquals("0401234567", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals(2, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());
    }

    @Test
    public void ringerContactsListEveryNumberAndRingWithTheContactsTone() throws Exception {
        contacts();
        SituationsVolumeContact contact = new SituationsVolumeContact();
        // This list keeps every number of every type, so contact 2 has both numbers and contact 3
        // appears, while contact 4, with none, is left out; contains is used because update
        // reports surround the list.
        contact.setUpdating(true);
        NativeLog.await("SituationsVolumeContact.updatingChanged(false)");
        assertTrue(NativeLog.calls().toString(), NativeLog.calls().contains("SituationsVolumeContact.contactsChanged([{\"id\":\"2\",\"name\":\"Ann\",\"numbers\":[\"0401234567\",\"091234567\"]},"
                + "{\"id\":\"3\",\"name\":\"Bob\",\"numbers\":[\"097654321\"]},{\"id\":\"1\",\"name\":\"Cecil\",\"numbers\":[\"0451111111\"]}])"));
        NativeLog.clear();
        Contacts.sDenied = true;
        contact.setUpdating(true);
        NativeLog.await("SituationsVolumeContact.updatingChanged(false)");
        Contacts.sDenied = false;
        assertFalse(contact.isUpdating());

        // The media that the contact's tone names, as the media provider holds it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mService, Uri.parse("content://media/internal/audio/media/7")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The international number matches contact 2's stored national number, so the tone chosen
        // must be that contact's custom one.
        contact.playRingtone("+358401234567");
        // The chosen tone is held in a private field, read by reflection to compare its URI.
        java.lang.reflect.Field field = SituationsVolumeContact.class.getDeclaredField("mRingtone");
        field.setAccessible(true);
        assertEquals(Uri.parse("content://media/internal/audio/media/7"), ((Ringtone) field.get(contact)).getUri());
        contact.stopRingtone();
    }
}
