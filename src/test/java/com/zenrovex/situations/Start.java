/*
 * Drives the launch in one test that prints what it sees instead of asserting. The order matters:
 * the activity is set up, startService records an intent, the service is built from that recorded
 * intent, and the looper is idled before the notification and native log are read.
 */
package com.zenrovex.situations;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as Android does it: the launcher activity is launched, its Qt side starts
 * the service (SituationsCommon.startService), and Android runs the service. Prints what happened.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package's launcher activity. If there were none, the
        // getComponent call below would throw.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SituationsActivity> activity = Robolectric.buildActivity(SituationsActivity.class, launch).setup();
        System.out.println("Launched " + launch.getComponent().getClassName() + " (resumed, finishing: " + activity.get().isFinishing() + ")");

        // The service start is only recorded here. The intent is taken back from the activity's
        // shadow and run by hand.
        SituationsCommon.startService();
        Intent start = shadowOf(activity.get()).getNextStartedService();
        // create then startCommand with start id 1 follows the order Android uses for a fresh
        // service.
        SituationsService service = Robolectric.buildService(SituationsService.class, start).create().startCommand(0, 1).get();
        // Idling runs work the service posted, so the native log and notification reflect it.
        shadowOf(getMainLooper()).idle();
        System.out.println("Started " + start.getComponent().getClassName());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Foreground notification id " + shadowOf(service).getLastForegroundNotificationId() + ": \""
                + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" on channel \""
                + ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()).getName() + "\"");
        System.out.println("SituationsNative log: " + NativeLog.calls());
    }
}
