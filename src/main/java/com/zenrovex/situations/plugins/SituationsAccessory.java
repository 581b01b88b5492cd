/*
 * Reports headset and charger connections to native code. register subscribes to headset-plug and
 * power broadcasts and, after half a second, reports true if a charger is already attached.
 * onReceive forwards headset state at once and, for a power broadcast, rechecks the charger state
 * 500 ms later. A partial wake lock is held during each delay. isAudio and isCharger can also be
 * queried directly.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.zenrovex.situations.SituationsCommon;

import java.util.Timer;
import java.util.TimerTask;

public class SituationsAccessory extends BroadcastReceiver {

    public SituationsAccessory() {
        /* Take reference to the context */
        mContext = SituationsCommon.context();
    }

    public void register() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        mContext.registerReceiver(this, intentFilter);
      
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SituationsAccessoryWakeLock");
        // The lock keeps the CPU awake for the delayed check, and the task releases it after the
        // check whatever the check throws.
        wakeLock.acquire();

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Only a present charger is reported here, so an unplugged state at
                    // registration sends nothing.
                    if (isCharger()) {
                        chargerChanged(true);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Cancelling the timer inside its own task ends the timer's thread after this one
                // run.
                timer.cancel();
                wakeLock.release();
            }
        }, 500);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
    }

    public boolean isAudio() {
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isWiredHeadsetOn();
    }

    /**
     * From M on, isCharging is ORed with the plugged extra of the sticky battery broadcast, so AC,
     * USB or wireless gives true even when isCharging is false. A missing extra gives -1, which
     * matches none.
     */
    public boolean isCharger() {
        BatteryManager batteryManager = (BatteryManager)mContext.getSystemService(Context.BATTERY_SERVICE);

        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = batteryManager.isCharging();
        }

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the current sticky intent without registering anything.
        Intent batteryStatus = mContext.registerReceiver(null, iFilter);

        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        result |= plugged == BatteryManager.BATTERY_PLUGGED_AC;
        result |= plugged == BatteryManager.BATTERY_PLUGGED_USB;
        result |= plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra counts as 0, which reports unplugged.
            int state = intent.getIntExtra("state", 0);
            try {
                audioChanged(state != 0);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        // The action itself is not used. The report reads isCharger 500 ms later.
        if (action.equals(Intent.ACTION_POWER_CONNECTED) ||
            action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SituationsAccessoryWakeLock");
            wakeLock.acquire();

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        chargerChanged(isCharger());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    timer.cancel();
                    wakeLock.release();
                }
            }, 500);
        }
    }

    private native void audioChanged(boolean audio);
    private native void chargerChanged(boolean charger);

    private Context mContext = null;
}
