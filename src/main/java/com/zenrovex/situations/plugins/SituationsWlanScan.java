/*
 * Tracks Wi-Fi scanning and connection state and passes it as JSON to native callbacks. register()
 * listens for scan-result, network-state and Wi-Fi-state broadcasts, and on Android O and later
 * for the location-mode setting; onReceive and the observer turn each event into one native call.
 * Scan and connection data are JSON arrays of objects with "name" and "address", and the
 * connection array holds at most one entry. mScanning is set by setScanning and cleared when
 * results arrive. mScanAlways lets isEnabled count scan-always availability when the Wi-Fi radio
 * is off.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;

import com.zenrovex.situations.SituationsCommon;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SituationsWlanScan extends BroadcastReceiver {
    private Context mContext = null;
    /**
     * True from a successful startScan until results arrive or setScanning(false) is called.
     */
    private boolean mScanning = false;
    /**
     * A local setting, not read from the system; it changes only through setScanAlways.
     */
    private boolean mScanAlways = false;

    public SituationsWlanScan() {
        mContext = SituationsCommon.context();
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(this, intentFilter);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Watches only the location-mode row, not its descendants, which is what isPermission
            // reads on O and later.
            mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_MODE), false, mPermissionObserver);
        }
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.getContentResolver().unregisterContentObserver(mPermissionObserver);
        }
    }

    public boolean isEnabled() {
        boolean result = false;
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            result = wifiManager.isWifiEnabled();
            // For example, with Wi-Fi off, mScanAlways true and the device allowing scans at any
            // time, this returns true, so setScanning can still start a scan.
            if (!result && mScanAlways) {
                result = this.isScanAlwaysAvailable();
            }
        }
        return result;
    }

    public void setEnabled(boolean value) {
        try {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(value);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContentResolver contentResolver = mContext.getContentResolver();
            // Defaults to OFF, so a failed read counts as no permission; before O, permission is
            // always reported as true.
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                mode = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (mode == Settings.Secure.LOCATION_MODE_OFF) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The argument is not used; the user changes location mode in system settings, and
     * mPermissionObserver reports the result.
     */
    public void setPermission(boolean value) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The stored context may be the service, which starts activities only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public boolean isScanning() {
        return mScanning;
    }

    public void setScanning(boolean value) {
        try {
            // Repeating the current value reports nothing.
            if (value != mScanning) {
                if (value) {
                    // If Wi-Fi counts as disabled, mScanning stays false and nothing is reported.
                    if (isEnabled()) {
                        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        // A rejected scan request leaves mScanning false but still reports
                        // scanningChanged(false).
                        mScanning = wifiManager.startScan();
                        scanningChanged(mScanning);
                    }
                } else {
                    mScanning = false;
                    scanningChanged(false);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isScanAlways() {
        return mScanAlways;
    }

    public void setScanAlways(boolean value) {
        try {
            if (value != mScanAlways) {
                mScanAlways = value;
                this.scanAlwaysChanged(value);
                // isEnabled depends on mScanAlways, so the enabled state is reported again after
                // every change.
                this.enabledChanged(this.isEnabled());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isScanAlwaysAvailable() {
        boolean result = false;
        // Below API 18, scan-always is never reported as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            result = wifiManager.isScanAlwaysAvailable();
        }
        return result;
    }

    public String connected() {
        // Returns "" when not connected over Wi-Fi or on failure, and "[]" when connected but no
        // connection info is available.
        String result = "";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                        JSONArray array = new JSONArray();
                        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                String name = wifiInfo.getSSID();
                                if (name != null)
                                    if (name.startsWith("\"") && name.endsWith("\"")) {
                                        name = name.substring(1, name.length() - 1);
                                    }

                                JSONObject object = new JSONObject();
                                object.put("name", name);
                                object.put("address", wifiInfo.getBSSID());
                                array.put(object);
                            }
                            result = array.toString();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                String action = intent.getAction();
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    JSONArray array = new JSONArray();
                    // Every scan result is included as it is, with no quote stripping, and
                    // duplicates are not merged.
                    for (int i = 0; i < scanResults.size(); i++) {
                        ScanResult scanResult = scanResults.get(i);
                        JSONObject object = new JSONObject();
                        object.put("name", scanResult.SSID);
                        object.put("address", scanResult.BSSID);
                        array.put(object);
                    }
                    currentScanChanged(array.toString());
                    // Results end the scan; scanningChanged(false) is reported only if a scan was
                    // marked as running.
                    this.setScanning(false);
                }

                // Unlike connected(), this always reports a JSON array and sends "[]" when the
                // network is not connected.
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    JSONArray array = new JSONArray();
                    Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (parcelable != null) {
                        NetworkInfo networkInfo = (NetworkInfo) parcelable;
                        if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState())) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (wifiInfo != null) {
                                String name = wifiInfo.getSSID();
                                if (name != null) {
                                    if (name.startsWith("\"") && name.endsWith("\"")) {
                                        name = name.substring(1, name.length() - 1);
                                    }
                                }

                                JSONObject object = new JSONObject();
                                object.put("name", name);
                                object.put("address", wifiInfo.getBSSID());
                                array.put(object);
                            }
                        }
                    }
                    this.connectedChanged(array.toString());
                }

                if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    // Recomputed through isEnabled, so with mScanAlways set, turning the radio off
                    // can still report true.
                    this.enabledChanged(this.isEnabled());
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Created with the instance, so it already exists when register() and unregister() use it;
     * with no Handler, onChange is not posted to a Looper.
     */
    private ContentObserver mPermissionObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Reports the recomputed state, not the changed URI, so each location-mode change
            // sends the current permission.
            permissionChanged(isPermission());
        }
    };

    private native void connectedChanged(String value);
    private native void currentScanChanged(String value);
    private native void enabledChanged(boolean value);
    private native void permissionChanged(boolean value);
    private native void scanAlwaysChanged(boolean value);
    private native void scanningChanged(boolean value);
}
