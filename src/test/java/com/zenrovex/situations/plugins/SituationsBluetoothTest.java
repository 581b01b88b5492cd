/*
 * Tests SituationsBluetooth through Robolectric's adapter shadow. setEnabled switches the adapter
 * only from a settled state. While the adapter is turning on, a request to disable leaves the
 * state unchanged. Once registered, a run of four state broadcasts reports only the settled ON and
 * OFF, one call each.
 */
package com.zenrovex.situations.plugins;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsBluetoothTest {
    private static Intent state(int state) {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state);
    }

    @Test
    public void switchesFromSettledStatesAndReportsThem() {
        SituationsService service = NativeLog.startService();
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        SituationsBluetooth bluetooth = new SituationsBluetooth();
        adapter.setState(BluetoothAdapter.STATE_OFF);
        assertFalse(bluetooth.isEnabled());
        // From STATE_OFF the request goes through, so isEnabled turns true.
        bluetooth.setEnabled(true);
        assertTrue(bluetooth.isEnabled());

        // In a transitional state the disable request is ignored and the adapter stays TURNING_ON.
        adapter.setState(BluetoothAdapter.STATE_TURNING_ON);
        bluetooth.setEnabled(false);
        assertEquals(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.getDefaultAdapter().getState());

        bluetooth.register();
        // TURNING_ON and TURNING_OFF are skipped, so four broadcasts yield exactly two reports.
        for (int s : new int[] {BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF}) {
            service.sendBroadcast(state(s));
        }
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsBluetooth.enabledChanged(true), SituationsBluetooth.enabledChanged(false)]", NativeLog.calls().toString());
    }
}
