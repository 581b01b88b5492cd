/*
 * Checks the Do Not Disturb plugin against the notification policy. Without policy access,
 * setEnabled has no effect, and asking for the permission opens the policy access settings. With
 * access, the plugin sets the interruption filter and reports filter and access broadcasts.
 */
package com.zenrovex.situations.plugins;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsActivity;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsDoNotDisturbTest {
    @Test
    public void filterNeedsPolicyAccess() {
        SituationsService service = NativeLog.startService();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        SituationsDoNotDisturb dnd = new SituationsDoNotDisturb();
        shadowOf(manager).setNotificationPolicyAccessGranted(false);
        dnd.setEnabled(true);
        // Access is not granted, so the request is ignored and isEnabled() stays false.
        assertFalse(dnd.isEnabled());
        // The UI asks for the permission: the plugin then lives in the activity's context.
        SituationsActivity activity = Robolectric.buildActivity(SituationsActivity.class).setup().get();
        SituationsDoNotDisturb fromUi = new SituationsDoNotDisturb();
        fromUi.setPermission(false);
        // setPermission(false) starts nothing; only true opens the settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        fromUi.setPermission(true);
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        dnd.register();
        dnd.setEnabled(true);
        // With access granted, enabling sets INTERRUPTION_FILTER_NONE, and a PRIORITY filter set
        // from outside still reads as enabled.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, manager.getCurrentInterruptionFilter());
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertTrue(dnd.isEnabled());
        service.sendBroadcast(new Intent(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED));
        service.sendBroadcast(new Intent(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED));
        shadowOf(getMainLooper()).idle();
        // The earlier setEnabled calls add no log entries; only the two broadcasts, delivered on
        // idle, are reported, in broadcast order.
        assertEquals("[SituationsDoNotDisturb.enabledChanged(true), SituationsDoNotDisturb.permissionChanged(true)]", NativeLog.calls().toString());
    }
}
