/*
 * Reads and toggles the Wi-Fi hotspot through hidden framework methods called by reflection, and
 * reports state changes received from the WIFI_AP_STATE_CHANGED broadcast. On Android O and later
 * the constructor builds a runtime subclass of a hidden callback class with dexmaker's
 * ProxyBuilder, which setEnabled passes to ConnectivityManager.startTethering; earlier versions
 * call WifiManager.setWifiApEnabled with the current hotspot configuration instead. isEnabled()
 * uses WifiManager.isWifiApEnabled on every version. Failures are caught and printed, leaving the
 * hotspot unchanged and making isEnabled() return false.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.android.dx.stock.ProxyBuilder;
import com.zenrovex.situations.SituationsCommon;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class SituationsTethering extends BroadcastReceiver {

    /**
     * Tethering type passed to the hidden start and stop methods to select Wi-Fi.
     */
    private static final int TETHERING_WIFI = 0;

    private Context mContext = null;
    /**
     * Both stay null below Android O, or when the class lookup or proxy build fails.
     */
    private Class mCallbackClass = null;
    private Object mProxy = null;

    public SituationsTethering() {
        mContext = SituationsCommon.context();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Hidden callback class is proxied; its result callbacks are ignored
                InvocationHandler invocationHandler = new InvocationHandler() {

                    @Override
                    public Object invoke(Object o, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        switch(methodName) {
                            case "onTetheringStarted":
                                break;
                            case "onTetheringFailed":
                                break;
                            default:
                                ProxyBuilder.callSuper(o, method, args);
                        }
                        return null;
                    }
                };
                mCallbackClass = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
                // ProxyBuilder generates the subclass at runtime and needs a writable directory
                // for it, hence the app's code cache directory.
                mProxy = ProxyBuilder.forClass(mCallbackClass)
                        .dexCache(mContext.getCodeCacheDir())
                        .handler(invocationHandler)
                        .build();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    public boolean isEnabled() {
        boolean enabled = false;
        try {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // getDeclaredMethod with setAccessible is needed because isWifiApEnabled is not
                // part of the public API.
                Method isWifiApEnabledMethod = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
                isWifiApEnabledMethod.setAccessible(true);
                enabled = (boolean)isWifiApEnabledMethod.invoke(wifiManager);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        try {
            WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        // Taken from the application context rather than mContext directly.
                        final ConnectivityManager connectivityManager = mContext.getApplicationContext().getSystemService(ConnectivityManager.class);
                        if (enabled) {
                            Method startTetheringMethod = connectivityManager.getClass().getDeclaredMethod("startTethering", int.class, boolean.class, mCallbackClass, Handler.class);
                            if (startTetheringMethod != null) {
                                // The handler argument is null; the proxy built in the constructor
                                // receives the result callbacks.
                                startTetheringMethod.invoke(connectivityManager, TETHERING_WIFI, false, mProxy, null);
                            }
                        } else {
                            Method stopTetheringMethod = connectivityManager.getClass().getDeclaredMethod("stopTethering", int.class);
                            if (stopTetheringMethod != null) {
                                stopTetheringMethod.invoke(connectivityManager, TETHERING_WIFI);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    Method getWifiApConfigurationMethod = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
                    getWifiApConfigurationMethod.setAccessible(true);
                    // The current hotspot configuration is read first so toggling keeps the saved
                    // hotspot settings.
                    WifiConfiguration configuration = (WifiConfiguration)getWifiApConfigurationMethod.invoke(wifiManager);
                    Method setWifiApEnabledMethod = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    setWifiApEnabledMethod.setAccessible(true);
                    setWifiApEnabledMethod.invoke(wifiManager, configuration, enabled);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The broadcast's extras are ignored; each broadcast re-reads the state through
        // isEnabled().
        if (intent.getAction().equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
            try {
                enabledChanged(isEnabled());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private native void enabledChanged(boolean enabled);
}
