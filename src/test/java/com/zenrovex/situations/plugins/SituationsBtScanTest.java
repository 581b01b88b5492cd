/*
 * Drives the Bluetooth scan plugin against Robolectric's adapter shadow and checks its getters and
 * the reports it sends to the native side, which NativeLog records as strings. One bonded headset
 * is also served as connected through a stubbed A2DP proxy. The test checks that scanning depends
 * on the adapter state, the JSON shape of device lists, and the exact order of reports caused by a
 * burst of adapter and device broadcasts.
 */
package com.zenrovex.situations.plugins;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsBtScanTest {
    /**
     * Gives the shadow device both a name and an address, so the JSON output carries both fields.
     */
    private static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** A profile proxy as the Bluetooth service hands it over. */
    private static BluetoothProfile proxy(final BluetoothDevice connected) {
        // The proxy answers getConnectedDevices with a one-element list. Other boolean and int
        // methods return false and 0, because an InvocationHandler that returns null for a
        // primitive return type makes the call throw NullPointerException. Everything else returns
        // null.
        return (BluetoothProfile) java.lang.reflect.Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(), new Class<?>[] {BluetoothProfile.class},
                (proxy, method, args) -> method.getName().equals("getConnectedDevices") ? Collections.singletonList(connected)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? (Object) 0 : null);
    }

    @Test
    public void scansAndReportsDevices() {
        SituationsService service = NativeLog.startService();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadow = shadowOf(adapter);
        BluetoothDevice headset = device("Headset", "00:11:22:33:44:55");
        shadow.setBondedDevices(Collections.singleton(headset));
        shadow.setProfileProxy(BluetoothProfile.A2DP, proxy(headset));
        SituationsBtScan scan = new SituationsBtScan();

        // With the adapter off, asking to scan must leave isScanning() false; after enabling, the
        // same request takes effect.
        shadow.setEnabled(false);
        scan.setScanning(true);
        assertFalse(scan.isScanning());
        shadow.setEnabled(true);
        assertTrue(scan.isEnabled());
        scan.setScanning(true);
        assertTrue(scan.isScanning());
        assertEquals("[{\"name\":\"Headset\",\"address\":\"00:11:22:33:44:55\"}]", scan.paired());
        // Before register() the connected list is empty, even though the proxy already knows the
        // headset.
        assertEquals("[]", scan.connected());

        scan.register();
        // Idling runs the main-looper work queued by register(), after which connected() lists the
        // proxy's headset and a connectedChanged report is logged.
        shadowOf(getMainLooper()).idle();
        assertEquals("[{\"name\":\"Headset\",\"address\":\"00:11:22:33:44:55\"}]", scan.connected());
        assertTrue(NativeLog.calls().contains("SituationsBtScan.connectedChanged([{\"name\":\"Headset\",\"address\":\"00:11:22:33:44:55\"}])"));

        // Clearing leaves only the reports caused by the five broadcasts below for the exact-order
        // assertion.
        NativeLog.clear();
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        service.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Phone", "66:77:88:99:AA:BB")));
        service.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The expected connectedChanged after this disconnect still lists the headset, which the
        // stubbed proxy keeps returning.
        service.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        shadowOf(getMainLooper()).idle();
        // STATE_ON is expected to give both enabledChanged(true) and the paired list. The two
        // discovery broadcasts give scanningChanged(true) and scanningChanged(false) around a
        // single deviceFound object, which is not an array.
        assertEquals("[SituationsBtScan.enabledChanged(true), SituationsBtScan.pairedChanged([{\"name\":\"Headset\",\"address\":\"00:11:22:33:44:55\"}]), "
                + "SituationsBtScan.scanningChanged(true), SituationsBtScan.deviceFound({\"name\":\"Phone\",\"address\":\"66:77:88:99:AA:BB\"}), "
                + "SituationsBtScan.scanningChanged(false), SituationsBtScan.connectedChanged([{\"name\":\"Headset\",\"address\":\"00:11:22:33:44:55\"}])]", NativeLog.calls().toString());
        scan.unregister();
    }
}
