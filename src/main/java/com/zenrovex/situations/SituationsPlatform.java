/*
 * Links the Java side to native code for translation, tracing and locale changes. The first
 * instance constructed becomes the static instance behind trace and translate. Until one exists,
 * trace does nothing and translate returns an empty string. Once registered, each locale-change
 * broadcast passes the new default language and country codes on to native code.
 */
package com.zenrovex.situations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Locale;

public class SituationsPlatform extends BroadcastReceiver {
    private static SituationsPlatform mInstance = null;
    private Context mContext = null;

    public SituationsPlatform() {
        mContext = SituationsCommon.context();

        // Later instances do not replace the first, so static calls keep going to it.
        if (mInstance == null) {
            mInstance = this;
        }
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        mContext.registerReceiver(this, filter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    public static void trace(String traceStr) {
        if (mInstance != null) {
            Log.d("SITUATIONS", traceStr);
            mInstance.qtTrace(traceStr);
        }
    }

    public static String translate(String trId) {
        return (mInstance != null ? mInstance.qtTranslate(trId) : "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Locale l = Locale.getDefault();
        // Reads the default locale rather than the intent, passing codes such as "en" and "US".
        localeChanged(l.getLanguage(), l.getCountry());
    }

    private native String qtTranslate(String trId);
    private native void qtTrace(String traceStr);
    private native void localeChanged(String language, String country);
}
