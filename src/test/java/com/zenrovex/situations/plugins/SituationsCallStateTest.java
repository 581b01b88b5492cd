/*
 * Checks that the call-state plugin forwards each distinct telephony call state to the native side
 * once, and exposes the latest one through callState().
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsCallStateTest {
    @Test
    public void reportsEachNewCallState() {
        SituationsService service = NativeLog.startService();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        SituationsCallState callState = new SituationsCallState();
        callState.register();
        // Idling runs the work queued by register(), so the listener is in place before the first
        // state change.
        shadowOf(getMainLooper()).idle();
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0401234567");
        // The repeated RINGING must not produce a second report.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, "0401234567");
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, callState.callState());
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Android's RINGING, OFFHOOK and IDLE constants are 1, 2 and 0, so the expected list holds
        // one report per change, with the duplicate dropped.
        assertEquals("[SituationsCallState.callStateChanged(1), SituationsCallState.callStateChanged(2), SituationsCallState.callStateChanged(0)]", NativeLog.calls().toString());
    }
}
