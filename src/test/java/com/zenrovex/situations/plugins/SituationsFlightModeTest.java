/*
 * Checks the flight mode plugin in two modes. While this app is not the active assistant,
 * setEnabled writes the global airplane setting and broadcasts the change itself. Once both
 * assistant settings name SituationsAssistantService, it sends a request broadcast to that service
 * instead.
 */
package com.zenrovex.situations.plugins;

import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsAssistantService;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsFlightModeTest {
    /**
     * Returns the newest intent the application has broadcast; if none was sent, get(-1) throws
     * IndexOutOfBoundsException.
     */
    private static Intent lastBroadcast(SituationsService service) {
        List<Intent> sent = shadowOf(service.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void setsTheModeDirectlyOrThroughTheAssistant() {
        SituationsService service = NativeLog.startService();
        SituationsFlightMode flightMode = new SituationsFlightMode();
        ShadowSettings.setAirplaneMode(true);
        // isEnabled() follows the airplane mode setting both ways.
        assertTrue(flightMode.isEnabled());
        ShadowSettings.setAirplaneMode(false);
        assertFalse(flightMode.isEnabled());
        assertFalse(flightMode.isPermission());

        flightMode.register();
        flightMode.setEnabled(true);
        shadowOf(getMainLooper()).idle();
        // On the direct path, AIRPLANE_MODE_ON becomes 1 and ACTION_AIRPLANE_MODE_CHANGED is the
        // last broadcast.
        assertEquals(1, Settings.Global.getInt(service.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, lastBroadcast(service).getAction());
        assertEquals("[SituationsFlightMode.enabledChanged(true)]", NativeLog.calls().toString());

        // Once this app is the active assistant, the assistant does the switching.
        NativeLog.clear();
        Settings.Secure.putString(service.getContentResolver(), Settings.Secure.VOICE_INTERACTION_SERVICE, new ComponentName(service, SituationsAssistantService.class).flattenToString());
        // Both the voice interaction service setting and the assistant setting are set to the
        // app's assistant component before permissionChanged(true) is expected.
        Settings.Secure.putString(service.getContentResolver(), "assistant", new ComponentName(service, SituationsAssistantService.class).flattenToString());
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsFlightMode.permissionChanged(true)]", NativeLog.calls().toString());
        flightMode.setEnabled(false);
        Intent request = lastBroadcast(service);
        assertEquals(SituationsAssistantService.ACTION, request.getAction());
        assertEquals(Settings.ACTION_VOICE_CONTROL_AIRPLANE_MODE, request.getStringExtra("ACTION"));
        // The default of true in getBooleanExtra makes this fail when the enabled extra is
        // missing, not only when it is true.
        assertFalse(request.getBooleanExtra(Settings.EXTRA_AIRPLANE_MODE_ENABLED, true));
    }
}
