/*
 * Checks the Wi-Fi scan plugin: a scan that starts only when Wi-Fi is on and the scan is accepted,
 * results reported as name and address JSON before the scan ends, and the connected network read
 * from the connectivity and Wi-Fi managers. It also checks the reports for connection broadcasts,
 * scan-always and the location setting.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsWlanScanTest {
    /**
     * A Wi-Fi NetworkInfo in the given state, available, with subtype 0 and no detailed state.
     */
    private static NetworkInfo wifi(NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    @Test
    public void scanReportsNetworksAndEnds() {
        SituationsService service = NativeLog.startService();
        WifiManager manager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager wifi = shadowOf(manager);
        ScanResult result = new ScanResult();
        result.SSID = "Home";
        result.BSSID = "aa:bb:cc:dd:ee:ff";
        wifi.setScanResults(Collections.singletonList(result));
        SituationsWlanScan scan = new SituationsWlanScan();
        scan.register();

        // With Wi-Fi off the request must not start a scan, and nothing is reported for it.
        manager.setWifiEnabled(false);
        scan.setScanning(true);
        assertFalse(scan.isScanning());
        manager.setWifiEnabled(true);
        // Now the shadow accepts the scan, so scanning starts at once.
        wifi.setStartScanSucceeds(true);
        scan.setScanning(true);
        assertTrue(scan.isScanning());
        shadowOf(getMainLooper()).idle(); // the scan's results broadcast
        assertFalse(scan.isScanning());
        // The order of the three entries shows the results reported before the end of the scan.
        assertEquals("[SituationsWlanScan.scanningChanged(true), SituationsWlanScan.currentScanChanged([{\"name\":\"Home\",\"address\":\"aa:bb:cc:dd:ee:ff\"}]), SituationsWlanScan.scanningChanged(false)]",
                NativeLog.calls().toString());
    }

    @Test
    public void connectedNetworkScanAlwaysAndPermission() {
        SituationsService service = NativeLog.startService();
        WifiManager manager = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        SituationsWlanScan scan = new SituationsWlanScan();
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(NetworkInfo.State.DISCONNECTED));
        // While Wi-Fi is disconnected, connected() returns an empty string, not an empty JSON
        // array.
        assertEquals("", scan.connected());
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home"); // WifiInfo quotes it, as Android does
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(manager).setConnectionInfo(info);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(NetworkInfo.State.CONNECTED));
        // The expected name has no quotes, so the plugin must strip the ones WifiInfo adds.
        assertEquals("[{\"name\":\"Home\",\"address\":\"aa:bb:cc:dd:ee:ff\"}]", scan.connected());

        // Location turned off must read as no permission.
        Settings.Secure.putInt(service.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(scan.isPermission());
        scan.register();
        // A connected then a disconnected broadcast; the disconnect is reported as an empty array,
        // unlike the empty string returned above.
        service.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(NetworkInfo.State.CONNECTED)));
        service.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi(NetworkInfo.State.DISCONNECTED)));
        shadowOf(getMainLooper()).idle();
        manager.setWifiEnabled(false);
        // Wi-Fi itself is off, but with scanning always available and turned on through the
        // plugin, isEnabled must read true; turning location on then reports the permission.
        shadowOf(manager).setIsScanAlwaysAvailable(true);
        scan.setScanAlways(true);
        Settings.Secure.putInt(service.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(getMainLooper()).idle();
        assertTrue(scan.isEnabled());
        assertEquals("[SituationsWlanScan.connectedChanged([{\"name\":\"Home\",\"address\":\"aa:bb:cc:dd:ee:ff\"}]), SituationsWlanScan.connectedChanged([]), "
                + "SituationsWlanScan.scanAlwaysChanged(true), SituationsWlanScan.enabledChanged(true), SituationsWlanScan.permissionChanged(true)]", NativeLog.calls().toString());
    }
}
