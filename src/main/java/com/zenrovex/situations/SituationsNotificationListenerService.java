/*
 * Watches notifications on the device and broadcasts a JSON snapshot of every active notification.
 * A snapshot goes out when one is posted or removed, when the listener connects, and when a
 * request broadcast arrives. Both the request and update broadcasts are limited to holders of
 * PERMISSION. Each entry carries the posting package and the String-valued extras of its
 * notification.
 */
package com.zenrovex.situations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationsNotificationListenerService extends NotificationListenerService {
    public static final String ACTION_REQUEST   = "com.zenrovex.situations.action.NOTIFICATION_REQUEST";
    public static final String ACTION_UPDATE    = "com.zenrovex.situations.action.NOTIFICATION_UPDATE";
    public static final String NOTIFICATIONS    = "notifications";
    public static final String PERMISSION       = "com.zenrovex.situations.permission.NOTIFICATION";

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onListenerConnected() {
        IntentFilter filter = new IntentFilter(ACTION_REQUEST);
        // The receiver exists only while the listener is connected and is removed in
        // onListenerDisconnected.
        registerReceiver(mBroadcastReceiver, filter, SituationsNotificationListenerService.PERMISSION, null);

        // An initial snapshot means subscribers need not wait for the next change to get the
        // current list.
        sendNotifications();
    }

    @Override
    public void onListenerDisconnected() {
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        // Posts and removals both resend the full list rather than a change, so receivers should
        // replace whatever they held.
        sendNotifications();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        sendNotifications();
    }

    private void sendNotifications() {
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SituationsNotificationListener.WakeLock");
        // A 250 ms lock, freed by its timeout, keeps the CPU up while the broadcast is sent.
        wakeLock.acquire(250);

        Intent intent = new Intent(ACTION_UPDATE);
        intent.putExtra(NOTIFICATIONS, notificationsToJson());
        sendBroadcast(intent, PERMISSION);
    }

    /**
     * For example, a notification whose extras hold a String title and an int progress value
     * becomes one object whose content holds only the title. Any exception leaves the result as
     * the initial empty string, which is still broadcast.
     */
    private String notificationsToJson() {
        String json = "";
        try {
            JSONArray notifications = new JSONArray();
            for (StatusBarNotification sbn : getActiveNotifications()) {
                Bundle bundle = sbn.getNotification().extras;

                JSONObject notification = new JSONObject();
                notification.put("package", sbn.getPackageName());

                JSONObject content = new JSONObject();
                for (String key : bundle.keySet()) {
                    Object object = bundle.get(key);
                    if (object != null) {
                        // Only actual String instances are kept; numbers, bitmaps and CharSequence
                        // values that are not String are left out.
                        if (object instanceof String) {
                            content.put(key, bundle.getString(key, ""));
                        }
                    }
                }
                notification.put("content", content);

                notifications.put(notification);
            }
            json = notifications.toString();
        } catch (Throwable ex) { ex.printStackTrace(); }
        return json;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_REQUEST)) {
                sendNotifications();
            }
        }
    };
}
