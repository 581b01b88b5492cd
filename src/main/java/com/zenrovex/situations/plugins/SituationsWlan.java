/*
 * Reports and toggles whether Wi-Fi is on. register() adds this receiver for Wi-Fi state
 * broadcasts. onReceive forwards only the settled DISABLED and ENABLED states to the native
 * enabledChanged, and ignores transitional and unknown states. isEnabled returns false when no
 * WifiManager is available. setEnabled ignores the result of the request, and a state change that
 * follows reaches native code only through the broadcast.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.zenrovex.situations.SituationsCommon;

public class SituationsWlan extends BroadcastReceiver {
    private Context mContext = null;

    public SituationsWlan() {
        mContext = SituationsCommon.context();
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    public boolean isEnabled() {
        boolean result = false;
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            result = wifiManager.isWifiEnabled();
        }
        return result;
    }

    public void setEnabled(boolean value) {
        WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiManager.setWifiEnabled(value);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra defaults to UNKNOWN, which falls to the default branch and reports
            // nothing.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (state) {
                // ENABLING and DISABLING also reach the default branch, so each toggle reports
                // once, at its final state.
                case WifiManager.WIFI_STATE_DISABLED:
                    try {
                        enabledChanged(false);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    try {
                        enabledChanged(true);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private native void enabledChanged(boolean value);
}
