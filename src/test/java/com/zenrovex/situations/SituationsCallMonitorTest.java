/*
 * Checks SituationsCallMonitor inside a started SituationsService: it tells the native side only
 * when a call becomes active or ends, and isCallActive() reads the telecom in-call state.
 */
package com.zenrovex.situations;

import android.content.Context;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsCallMonitorTest {
    @Test
    public void reportsActiveAndIdleTransitionsOnly() {
        SituationsService service = NativeLog.startService();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        SituationsCallMonitor monitor = new SituationsCallMonitor();
        // The listener is registered and the main looper idled before any call state is set.
        monitor.register();
        shadowOf(getMainLooper()).idle();

        // Of these four changes only two alter whether a call is active, so exactly two reports
        // arrive, true then false. The repeated IDLE reports nothing.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0401234567");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals("[SituationsCallMonitor.callActiveChanged(true), SituationsCallMonitor.callActiveChanged(false)]", NativeLog.calls().toString());

        TelecomManager telecom = (TelecomManager) service.getSystemService(Context.TELECOM_SERVICE);
        // isCallActive asks TelecomManager and not the last telephony state. It reads false after
        // IDLE and true once the telecom shadow reports a call in progress.
        assertFalse(monitor.isCallActive());
        shadowOf(telecom).setIsInCall(true);
        assertTrue(monitor.isCallActive());
    }
}
