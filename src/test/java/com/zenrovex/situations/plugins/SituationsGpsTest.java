/*
 * Checks that the GPS plugin follows the GPS provider's enabled state and reports it to the native
 * side after a providers-changed broadcast.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsGpsTest {
    @Test
    public void providerChangesAreReported() {
        SituationsService service = NativeLog.startService();
        LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        SituationsGps gps = new SituationsGps();
        gps.register();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // isEnabled() reflects the provider toggle directly, without waiting for a broadcast.
        assertFalse(gps.isEnabled());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(gps.isEnabled());
        // The broadcast is delivered only when the main looper idles.
        service.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        java.util.List<String> calls = NativeLog.calls();
        assertTrue(calls.toString(), calls.contains("SituationsGps.enabledChanged(true)"));
        // Other entries may come before it; only the last report must be enabledChanged(true), and
        // the log text serves as the failure message.
        assertTrue(calls.toString(), calls.get(calls.size() - 1).equals("SituationsGps.enabledChanged(true)"));
    }
}
