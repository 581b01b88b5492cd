/*
 * Checks that the hotspot plugin reports the state it reads back, not the state it asked for.
 */
package com.zenrovex.situations.plugins;

import android.content.Intent;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsTetheringTest {
    @Test
    public void hotspotStateIsReadBackOnEachApBroadcast() {
        SituationsService service = NativeLog.startService();
        SituationsTethering tethering = new SituationsTethering();
        tethering.setEnabled(true);
        // The hotspot does not come up here, so the state read back is off despite the request.
        assertFalse(tethering.isEnabled());
        tethering.register();
        // The broadcast carries no state extra, so the reported false must come from reading the
        // state again.
        service.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsTethering.enabledChanged(false)]", NativeLog.calls().toString());
    }
}
