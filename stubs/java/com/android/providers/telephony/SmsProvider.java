/*
 * Stand-in for Android's SMS provider (content://sms), which the host does not have: messages put
 * in through ContentResolver.insert; content://sms/inbox holds those of type 1, and a message put
 * into the inbox takes that type.
 */
package com.android.providers.telephony;

import android.content.ContentValues;
import android.net.Uri;

import com.android.providers.TableProvider;

public class SmsProvider extends TableProvider {
    private static final int MESSAGE_TYPE_INBOX = 1;

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, read INTEGER DEFAULT 0, date INTEGER, type INTEGER)",
        };
    }

    @Override
    protected String table(Uri uri) {
        return "sms";
    }

    @Override
    protected String scope(Uri uri) {
        return isInbox(uri) ? "type = " + MESSAGE_TYPE_INBOX : null;
    }

    @Override
    protected void defaults(Uri uri, ContentValues values) {
        if (isInbox(uri) && !values.containsKey("type")) {
            values.put("type", MESSAGE_TYPE_INBOX);
        }
    }

    private static boolean isInbox(Uri uri) {
        return !uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).equals("inbox");
    }
}
