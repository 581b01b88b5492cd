/*
 * Checks that SituationsWlan switches Wi-Fi through the system WifiManager and, once registered,
 * passes on only the settled states it is broadcast. The native calls are read back from
 * NativeLog. Of the five states sent, only DISABLED and ENABLED are expected to yield an
 * enabledChanged call.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsWlanTest {
    @Test
    public void switchesWifiAndReportsSettledStates() {
        SituationsService service = NativeLog.startService();
        SituationsWlan wlan = new SituationsWlan();
        wlan.setEnabled(false);
        assertFalse(wlan.isEnabled());
        wlan.setEnabled(true);
        assertTrue(((WifiManager) service.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
        // Registered only after the switching above, so the expected log holds just the calls
        // caused by the broadcasts below.
        wlan.register();
        for (int state : new int[] {WifiManager.WIFI_STATE_DISABLING, WifiManager.WIFI_STATE_DISABLED, WifiManager.WIFI_STATE_ENABLING, WifiManager.WIFI_STATE_ENABLED, WifiManager.WIFI_STATE_UNKNOWN}) {
            service.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        }
        // Broadcasts are delivered on the main looper, so it must run idle before the recorded
        // calls are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsWlan.enabledChanged(false), SituationsWlan.enabledChanged(true)]", NativeLog.calls().toString());
    }
}
