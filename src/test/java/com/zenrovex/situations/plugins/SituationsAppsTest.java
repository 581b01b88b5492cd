/*
 * install adds a package with a label and a ".Main" activity that answers ACTION_MAIN with the
 * given categories. The apps helper parses the JSON argument of the first logged call with a given
 * name into a sorted label-to-package string. Scans run asynchronously, so the test waits for
 * updatingChanged(false) with NativeLog.await, or sleeps. The close test also checks cancelled
 * scans and kill reports. The launch test covers the locked-screen path, both with and without
 * overlay permission.
 */
package com.zenrovex.situations.plugins;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Close apps and launch apps: the installed apps are Robolectric's package manager's. */
@RunWith(RobolectricTestRunner.class)
public class SituationsAppsTest {
    /**
     * nonLocalizedLabel supplies the label without resources. The activity is named pkg + ".Main",
     * the name getLaunchActivity later returns.
     */
    private static void install(Context context, String pkg, String label, String... categories) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        for (String category : categories) {
            filter.addCategory(category);
        }
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    /** The app list that reached the native side, as label to package. */
    private static String apps(String call) throws Exception {
        for (String logged : NativeLog.calls()) {
            if (logged.startsWith(call + "(")) {
                org.json.JSONObject json = new org.json.JSONObject(logged.substring(call.length() + 1, logged.length() - 1));
                java.util.Map<String, Object> apps = new java.util.TreeMap<>();
                for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    apps.put(key, json.get(key));
                }
                return apps.toString();
            }
        }
        return null;
    }

    @Test
    public void closeListsLaunchableAppsAndClosesThem() throws Exception {
        SituationsService service = NativeLog.startService();
        install(service, "com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        install(service, "com.example.sync", "Sync");
        install(service, "com.example.home", "Home", Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT, Intent.CATEGORY_LAUNCHER);
        SituationsClose close = new SituationsClose();
        // A full scan logs three calls: updatingChanged(true), applicationsChanged and
        // updatingChanged(false). Sync has no category and is left out. Home, with HOME and
        // LAUNCHER, is listed, and so is this app as "Situations".
        close.setUpdating(true);
        NativeLog.await("SituationsClose.updatingChanged(false)");
        assertEquals("SituationsClose.updatingChanged(true)", NativeLog.calls().get(0));
        assertEquals("{Home=com.example.home, Mail=com.example.mail, Situations=com.zenrovex.situations2}", apps("SituationsClose.applicationsChanged"));
        assertEquals(3, NativeLog.calls().size());

        // Cancelled and started again before it ends, a scan reports nothing more. The plugin's
        // lock, held here, keeps the first scan from ending before it is replaced.
        NativeLog.clear();
        synchronized (close) {
            close.setUpdating(true);
            close.setUpdating(false);
            close.setUpdating(true);
        }
        Thread.sleep(1000);
        assertEquals(5, NativeLog.calls().size());
        assertEquals("SituationsClose.updatingChanged(false)", NativeLog.calls().get(4));

        NativeLog.clear();
        // close starts the home screen at once. The kill is reported later, so the log is still
        // empty here, and the ActivityManager shadow then shows the package's background processes
        // killed.
        close.close("com.example.mail");
        assertTrue(shadowOf(service).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(NativeLog.calls().isEmpty());
        NativeLog.await("SituationsClose.applicationKilled(com.example.mail)");
        assertEquals("com.example.mail", shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage());

        NativeLog.clear();
        // Of the three listed apps only mail is reported, so closeAll passes over the home app and
        // this app's own package.
        close.closeAll();
        Thread.sleep(1500);
        assertEquals("[SituationsClose.applicationKilled(com.example.mail)]", NativeLog.calls().toString());
    }

    @Test
    public void launchStartsAnAppDirectlyOrThroughItsNotification() throws Exception {
        SituationsService service = NativeLog.startService();
        install(service, "com.example.mail", "Mail", Intent.CATEGORY_LAUNCHER);
        SituationsLaunch launch = new SituationsLaunch();
        launch.setUpdating(true);
        NativeLog.await("SituationsLaunch.updatingChanged(false)");
        assertEquals("{Mail=com.example.mail, Situations=com.zenrovex.situations2}", apps("SituationsLaunch.applicationsChanged"));
        // An unknown package gives the empty string, not null.
        assertEquals("com.example.mail.Main", launch.getLaunchActivity("com.example.mail"));
        assertEquals("", launch.getLaunchActivity("com.example.missing"));

        // The phone is locked: the activity shows over the lock screen and asks to dismiss it.
        shadowOf((android.app.KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        ShadowSettings.setCanDrawOverlays(true);
        launch.launch("com.example.mail");
        Intent direct = shadowOf(service).getNextStartedActivity();
        SituationsLaunch.LaunchActivity activity = Robolectric.buildActivity(SituationsLaunch.LaunchActivity.class, direct).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("com.example.mail", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());

        // Without overlay permission, launch posts a notification whose full-screen intent opens
        // Launcher. Launcher starts mail at once but finishes only after 500 ms of looper time.
        ShadowSettings.setCanDrawOverlays(false);
        launch.launch("com.example.mail");
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tapped = shadowOf(shadowOf(notifications).getAllNotifications().stream().filter(n -> n.fullScreenIntent != null).findFirst().get().fullScreenIntent).getSavedIntent();
        SituationsLaunch.Launcher launcher = Robolectric.buildActivity(SituationsLaunch.Launcher.class, tapped).setup().get();
        assertEquals("com.example.mail", shadowOf(launcher).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(launcher.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(launcher.isFinishing());
    }
}
