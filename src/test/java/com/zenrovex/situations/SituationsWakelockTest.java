/*
 * Checks that SituationsWakelock keeps a single wake lock: acquiring twice and releasing once
 * leaves the lock no longer held.
 */
package com.zenrovex.situations;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SituationsWakelockTest {
    @Test
    public void holdsOnePartialWakeLockUntilReleased() {
        NativeLog.startService();
        SituationsWakelock wakelock = new SituationsWakelock();
        wakelock.setAcquired(true);
        // A repeated acquire must not stack, or the single release below would leave the lock
        // held.
        wakelock.setAcquired(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        wakelock.setAcquired(false);
        assertFalse(lock.isHeld());
    }
}
