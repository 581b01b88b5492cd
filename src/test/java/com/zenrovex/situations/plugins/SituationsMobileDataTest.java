/*
 * Checks that the mobile-data plugin reads and writes a per-subscription setting, the global key
 * with the default subscription id appended, and that this key overrides the global one once
 * present, with each change the plugin reports logged natively.
 */
package com.zenrovex.situations.plugins;

import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsMobileDataTest {
    @Test
    public void perSubscriptionKeyWinsOverTheGlobalOne() {
        SituationsService service = NativeLog.startService();
        // With id 1 the per-subscription key is "mobile_data1"; it does not exist yet, so the
        // global value 1 decides the first read.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        SituationsMobileData data = new SituationsMobileData();
        Settings.Global.putInt(service.getContentResolver(), "mobile_data", 1);
        assertTrue(data.isEnabled());
        data.register();
        // The write goes to "mobile_data1" and not the global key, and from then on isEnabled
        // reads false even though the global key still holds 1.
        data.setEnabled(false);
        assertEquals(0, Settings.Global.getInt(service.getContentResolver(), "mobile_data1", -1));
        assertFalse(data.isEnabled());
        Settings.Global.putInt(service.getContentResolver(), "mobile_data", 0);
        // Idling the main looper delivers pending settings-observer callbacks; the log must then
        // hold two reports, both false.
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsMobileData.enabledChanged(false), SituationsMobileData.enabledChanged(false)]", NativeLog.calls().toString());
    }
}
