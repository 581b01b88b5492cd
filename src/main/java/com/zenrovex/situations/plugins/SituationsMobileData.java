/*
 * Reads, sets and watches whether mobile data is enabled, using a different mechanism for each
 * Android version range. Android 7 and newer use a per-subscription global setting, named
 * "mobile_data" followed by the default subscription id, and reads fall back to the plain key;
 * Android 5 and 6 use the plain key; older versions call ConnectivityManager methods through
 * reflection. register observes the plain key and, on Android 7 and newer, the per-subscription
 * key; every change sends a freshly read state to native code through enabledChanged.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;

import com.zenrovex.situations.SituationsCommon;

import java.lang.reflect.Method;

public class SituationsMobileData extends ContentObserver {
    
    public void register() {
    	ContentResolver contentResolver = mContext.getContentResolver();
	    contentResolver.registerContentObserver(Settings.Global.getUriFor(MOBILE_DATA), false, this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		    // The key is the base name followed by the default subscription id, e.g. id 1 gives
		    // "mobile_data1"; the id is read once, at registration.
		    contentResolver.registerContentObserver(Settings.Global.getUriFor(MOBILE_DATA+""+SubscriptionManager.getDefaultSubscriptionId()), false, this);
        }
    }
    
    public void unregister() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }

    public boolean isEnabled() {
        boolean enabled = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    	        int setting = Settings.Global.getInt(mContext.getContentResolver(), MOBILE_DATA, 0);
                // The plain key's value is the default for the per-subscription read, e.g. with no
                // "mobile_data1" entry and mobile_data = 1 the result is enabled.
                enabled = Settings.Global.getInt(mContext.getContentResolver(), MOBILE_DATA+""+SubscriptionManager.getDefaultSubscriptionId(), setting) == 1;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    	        int setting = Settings.Global.getInt(mContext.getContentResolver(), MOBILE_DATA, 0);
	       	 	enabled = (setting == 1);
            } else {
    	        ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	        // getDeclaredMethod with setAccessible reaches the method even though it is not
    	        // public; any failure leaves the result false.
    	        Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
        	    method.setAccessible(true);
        	    enabled = (boolean)method.invoke(connectivityManager);
        	}
        } catch (Throwable e) { e.printStackTrace(); }
        return enabled;
    }
    
    /**
     * Writing Settings.Global needs a permission that ordinary apps are not granted, so a refusal
     * is caught and logged and nothing changes.
     */
    public void setEnabled(boolean enabled) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	    	    // Only the per-subscription key is written on Android 7 and newer, and reads check
	    	    // that key first.
	    	    Settings.Global.putInt(mContext.getContentResolver(), MOBILE_DATA+""+SubscriptionManager.getDefaultSubscriptionId(), enabled ? 1 : 0);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	    	    Settings.Global.putInt(mContext.getContentResolver(), MOBILE_DATA, enabled ? 1 : 0);
            } else {
        		final ConnectivityManager connectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		        Method method = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
            	method.setAccessible(true);
            	method.invoke(connectivityManager, enabled);  
    		}
    	} catch (Throwable e) { e.printStackTrace(); }

    }
    
    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }
    
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Reports on every notification without comparing with a previous value, so native code
        // can receive the same state repeatedly.
        try { enabledChanged(isEnabled()); } catch (Throwable e) { e.printStackTrace(); }
    }

    private native void enabledChanged(boolean state);
    
    private Context mContext = null;
    
    private static final String  MOBILE_DATA = "mobile_data";
    
    public SituationsMobileData()  {
        super(null);
        mContext = SituationsCommon.context();
    }    
}
