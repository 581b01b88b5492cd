/*
 * Reports the battery charge as a percentage to native code, on each battery broadcast while
 * registered and on demand through level(), which reads the sticky broadcast without registering.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.zenrovex.situations.SituationsCommon;

public class SituationsBattery extends BroadcastReceiver {

    public SituationsBattery() {
        /* Take reference to the context */
        mContext = SituationsCommon.context();
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    public int level() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = mContext.registerReceiver(null, intentFilter);

        return extractLevel(batteryStatus);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The broadcast carries the level extras, so the same conversion serves both paths.
            levelChanged(extractLevel(intent));
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private int extractLevel(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division truncates. For example level 57 with scale 200 gives 5700 / 200 = 28.
        return level * 100 / scale;
    }

    private native void levelChanged(int level);

    private Context mContext = null;
}
