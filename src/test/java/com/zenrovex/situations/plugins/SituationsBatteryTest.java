/*
 * Checks that SituationsBattery reads the level as a percentage of level over scale from the
 * sticky battery intent, and that after register a battery broadcast reports it. For example, 45
 * of 50 gives 90 and 1 of 3 gives 33.
 */
package com.zenrovex.situations.plugins;

import android.content.Intent;
import android.os.BatteryManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsBatteryTest {
    private static Intent battery(int level, int scale) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
    }

    @Test
    public void levelIsReadFromTheStickyIntentAndBroadcastsReachTheNativeSide() {
        SituationsService service = NativeLog.startService();
        // Sticky, so level can read it without any receiver registered.
        service.sendStickyBroadcast(battery(45, 50));
        SituationsBattery battery = new SituationsBattery();
        assertEquals(90, battery.level());

        battery.register();
        service.sendBroadcast(battery(1, 3));
        shadowOf(getMainLooper()).idle();
        // contains is used, so other calls logged around registering do not fail the check.
        assertTrue(NativeLog.calls().toString(), NativeLog.calls().contains("SituationsBattery.levelChanged(33)"));
    }
}
