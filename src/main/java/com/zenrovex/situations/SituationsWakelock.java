/*
 * Holds or releases one partial wake lock when native code asks, keeping the CPU running while it
 * is held.
 */
package com.zenrovex.situations;

import android.content.Context;
import android.os.PowerManager;

public class SituationsWakelock {

    public SituationsWakelock() {
        /* Take reference to the context */
        mContext = SituationsCommon.context();

        /* Create wakelock */
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zenrovex.situations.wakelock");
    }

    /**
     * The isHeld checks make repeated calls harmless. A counted lock would need one release per
     * acquire, but here one false undoes any number of true calls. No timeout is set.
     */
    public void setAcquired(boolean acquired) {
        try {
            if (acquired) {
                if (!mWakeLock.isHeld()) {
                    mWakeLock.acquire();
                }
            } else {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private Context mContext = null;
    private PowerManager.WakeLock mWakeLock = null;
}
