/*
 * Tests SituationsNotification against Robolectric's notification manager. The status notification
 * reuses the foreground id 1 and can later be restored or removed. Launch and URL notifications
 * get ids and channels of their own. The second test resets static fields of SituationsPlatform
 * and SituationsNotification through NativeLog.setStatic, so ids start at 2 and channels are
 * created anew whatever ran earlier. The title and text helpers read the notification extras and
 * throw if either one is absent.
 */
package com.zenrovex.situations;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsNotificationTest {
    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void statusReplacesAndRestoresTheForegroundNotification() {
        SituationsService service = NativeLog.startService();
        ShadowNotificationManager manager = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        SituationsNotification notification = new SituationsNotification();

        // Showing a status notification replaces the notification with id 1, the one the service
        // keeps in the foreground.
        notification.show(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "Home", "Wi-Fi connected");
        assertEquals("Home", title(manager.getNotification(1)));
        assertEquals("Wi-Fi connected", text(manager.getNotification(1)));

        // clear(false) puts back the foreground notification titled "Situations", while
        // clear(true) removes id 1 altogether.
        notification.clear(false);
        assertEquals("Situations", title(shadowOf(service).getLastForegroundNotification()));
        notification.clear(true);
        assertNull(manager.getNotification(1));
    }

    @Test
    public void launchAndUrlNotifications() {
        SituationsService service = NativeLog.startService();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // With a fresh SituationsPlatform instance, translate returns its key, so the launch title
        // and channel names below equal their keys.
        NativeLog.setStatic(SituationsPlatform.class, "mInstance", null);
        new SituationsPlatform();
        NativeLog.setStatic(SituationsNotification.class, "mLaunchChannel", null);
        NativeLog.setStatic(SituationsNotification.class, "mUrlChannel", null);
        // The next id is 2, so the first launch notification is posted as id 2.
        NativeLog.setStatic(SituationsNotification.class, "mNotificationId", 2);
        NativeLog.setStatic(SituationsNotification.class, "mLaunchIdMap", new java.util.HashMap<String, Integer>());
        PendingIntent intent = PendingIntent.getActivity(service, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        // The baseline already counts the foreground notification, so later sizes are measured
        // from it.
        int foreground = shadowOf(manager).size();

        // Two calls for the same package share one id through mLaunchIdMap, and a package that is
        // not installed posts nothing, so the net gain is one. The text is the launched app's
        // label.
        SituationsNotification.showLaunchNotification(service, intent, "com.zenrovex.situations2");
        SituationsNotification.showLaunchNotification(service, intent, "com.zenrovex.situations2");
        SituationsNotification.showLaunchNotification(service, intent, "com.example.missing");
        assertEquals(foreground + 1, shadowOf(manager).size());
        Notification launch = shadowOf(manager).getNotification(2);
        assertEquals("Situations", text(launch));
        assertEquals("notification_title_launch", title(launch));
        assertEquals("notification_channel_launch", manager.getNotificationChannel(launch.getChannelId()).getName());

        // The same URL twice raises the count from +1 to +3, so each call posts its own
        // notification: ids 3 and 4, the second of which is read back.
        SituationsNotification.showUrlNotification(service, intent, "https://example.com/a");
        SituationsNotification.showUrlNotification(service, intent, "https://example.com/a");
        assertEquals(foreground + 3, shadowOf(manager).size());
        Notification url = shadowOf(manager).getNotification(4);
        assertEquals("https://example.com/a", text(url));
        assertEquals("notification_channel_url", manager.getNotificationChannel(url.getChannelId()).getName());

        // A launch notification of another app after them replaces neither.
        PackageInfo maps = new PackageInfo();
        // A newly installed package gets a fresh id (5), so the count reaches +4 and earlier
        // notifications stay in place.
        maps.packageName = "com.example.maps";
        shadowOf(service.getPackageManager()).installPackage(maps);
        SituationsNotification.showLaunchNotification(service, intent, "com.example.maps");
        assertEquals(foreground + 4, shadowOf(manager).size());
    }
}
