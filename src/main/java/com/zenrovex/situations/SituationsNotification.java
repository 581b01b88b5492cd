/*
 * Posts the app's notifications on three channels. An ongoing status notification uses a fixed id
 * that also backs the foreground service. High-priority full-screen notifications announce a
 * launched app or a URL. Channels are created lazily, once per process, because each create method
 * caches its channel in a static field. Launch notifications reuse one id per package through a
 * static map, while URL notifications always draw a new id from the same counter.
 */
package com.zenrovex.situations;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.zenrovex.situations2.R;

import java.util.HashMap;

public class SituationsNotification {

    private static final String DEFAULT_CHANNEL_ID   = "situations";
    private static final String DEFAULT_CHANNEL_NAME = "Situations";
    /**
     * Shared by show and showForeground, so posting either replaces the other's content in the
     * same notification slot.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 1;

    private static final String LAUNCH_CHANNEL_ID   = "launch_channel";
    private static final String LAUNCH_GROUP_ID     = "launch_group";

    private static final String URL_CHANNEL_ID      = "url_channel";
    private static final String URL_GROUP_ID        = "url_group";

    /**
     * Each channel stays null until its create method first runs on Android O or later; below O
     * all three stay null.
     */
    private static NotificationChannel mDefaultChannel = null;
    private static NotificationChannel mLaunchChannel = null;
    private static NotificationChannel mUrlChannel = null;

    /**
     * Set once showForeground has posted; clear(false) resets it so the next showForeground call
     * posts again.
     */
    private static boolean mIsForeground = false;
    /**
     * Next free id. Starting at 2 keeps launch and URL ids clear of DEFAULT_NOTIFICATION_ID: a
     * first launch of one package gets 2, a URL then gets 3, and a second launch of that package
     * reuses 2.
     */
    private static int mNotificationId = 2;
    /**
     * Package name to the id it first received, so repeated launches of one package replace a
     * single notification instead of stacking.
     */
    private static HashMap<String, Integer> mLaunchIdMap = new HashMap();

    private Context mContext = null;

    public SituationsNotification() {
        // Instance methods use this shared context, while the static methods take theirs as a
        // parameter.
        mContext = SituationsCommon.context();
    }

    public void show(Bitmap largeIcon, String contentTitle, String contentText) {
        createDefaultChannel(mContext);

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SituationsNotification.WakeLock");
        // Keeps the CPU awake for at most one second while posting; no release call follows, so
        // the timeout frees the lock.
        wakeLock.acquire(1000);

        Intent clientIntent = new Intent(mContext, SituationsActivity.class);
        clientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clientIntent.setAction("SituationsNotification");
        // Request code 10 and the "SituationsNotification" action keep this PendingIntent apart
        // from the foreground one, which uses code 20.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 10, clientIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, DEFAULT_CHANNEL_ID)
                .setLargeIcon(largeIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(contentTitle + " " + contentText)
                .setSmallIcon(R.mipmap.ic_status)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(DEFAULT_NOTIFICATION_ID, builder.build());
    }

    /**
     * With isDestroyed the status notification is cancelled. Otherwise the plain foreground
     * notification is reposted, replacing content set by show. That branch requires the shared
     * context to be a Service, as the cast shows.
     */
    public void clear(boolean isDestroyed) {
        if (isDestroyed) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(DEFAULT_NOTIFICATION_ID);
        } else {
            mIsForeground = false;
            showForeground((android.app.Service)mContext);
        }
    }

    public static void showForeground(Service service) {
        createDefaultChannel(service);

        // The flag makes repeated calls no-ops, so startForeground runs once until clear resets
        // it.
        if ((service != null) && (!mIsForeground)) {
            Intent clientIntent = new Intent(service, SituationsActivity.class);
            clientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clientIntent.setAction("SituationsForeground");
            PendingIntent contentIntent = PendingIntent.getActivity(service, 20, clientIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, DEFAULT_CHANNEL_ID)
                    .setContentTitle(DEFAULT_CHANNEL_NAME)
                    .setSmallIcon(R.mipmap.ic_status)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setContentIntent(contentIntent);

            // Uses the same id as show, so show can later update the foreground notification in
            // place.
            service.startForeground(DEFAULT_NOTIFICATION_ID, builder.build());

            mIsForeground = true;
        }
    }

    public static void showLaunchNotification(Context context, PendingIntent pendingIntent, final String launchId) {
        createLaunchChannel(context);

        try {
            PackageManager packageManager = context.getPackageManager();
            // Throws NameNotFoundException unless launchId is an installed package name; the catch
            // then drops the notification before any id is reserved.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(launchId, 0);

            int notificationId;
            if (mLaunchIdMap.containsKey(launchId)) {
                notificationId = mLaunchIdMap.get(launchId);
            } else {
                notificationId = mNotificationId++;
                mLaunchIdMap.put(launchId, notificationId);
            }

            // High priority with a full-screen intent can open the pending intent directly instead
            // of only showing a heads-up entry. DEFAULT_ALL adds the default sound, vibration and
            // lights, and auto-cancel removes the entry once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LAUNCH_CHANNEL_ID)
                    .setContentTitle(SituationsPlatform.translate("notification_title_launch"))
                    .setContentText(appInfo.loadLabel(packageManager).toString())
                    .setGroup(LAUNCH_GROUP_ID)
                    .setSmallIcon(R.mipmap.ic_action_launch)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setFullScreenIntent(pendingIntent, true);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, builder.build());

        } catch (Throwable ex) { ex.printStackTrace(); }
    }

    /**
     * Works like showLaunchNotification but shows the URL itself as the text and does no package
     * lookup, so any string is accepted.
     */
    public static void showUrlNotification(Context context, PendingIntent pendingIntent, final String url) {
        createUrlChannel(context);

        try {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, URL_CHANNEL_ID)
                    .setContentTitle(SituationsPlatform.translate("notification_title_url"))
                    .setContentText(url)
                    .setGroup(URL_GROUP_ID)
                    .setSmallIcon(R.mipmap.ic_action_url)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_REMINDER)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setFullScreenIntent(pendingIntent, true);

            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Each call takes a new id from the counter that launch notifications share, so URL
            // notifications stack instead of replacing each other or a launch notification.
            notificationManager.notify(mNotificationId++, builder.build());
        } catch (Throwable ex) { ex.printStackTrace(); }
    }

    /**
     * Called on each show and showForeground, but it registers the channel only on the first call.
     * Before Android O there are no channels, and NotificationCompat ignores the channel id.
     */
    private static void createDefaultChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mDefaultChannel == null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                mDefaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                mDefaultChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(mDefaultChannel);
            }
        }
    }

    private static void createLaunchChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mLaunchChannel == null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The name is taken once from the native translator in the current language;
                // because the channel is cached, a later language change does not rename it here.
                String channelName = SituationsPlatform.translate("notification_channel_launch");

                mLaunchChannel = new NotificationChannel(LAUNCH_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                // setAllowBubbles exists only from Android Q.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mLaunchChannel.setAllowBubbles(true);
                }
                // Asks that alerts on this channel sound through Do Not Disturb.
                mLaunchChannel.setBypassDnd(true);
                mLaunchChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(mLaunchChannel);
            }
        }
    }

    /**
     * Same settings as the launch channel but under its own id, so users can silence URL alerts
     * and launch alerts separately.
     */
    private static void createUrlChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mUrlChannel == null) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                String channelName = SituationsPlatform.translate("notification_channel_url");

                mUrlChannel = new NotificationChannel(URL_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    mUrlChannel.setAllowBubbles(true);
                }
                mUrlChannel.setBypassDnd(true);
                mUrlChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(mUrlChannel);
            }
        }
    }
}
