/*
 * Tests SituationsAccessory's headset and charger state. isAudio follows the AudioManager's
 * wired-headset flag. isCharger is true when the battery reports charging, or when the sticky
 * battery intent shows any plug. Headset broadcasts are reported once the main looper is idled.
 * Charger reports arrive only after real time passes: right after registering, and after a power
 * broadcast. That is why the test sleeps instead of only idling.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsAccessoryTest {
    /**
     * Builds a battery intent carrying only EXTRA_PLUGGED. Sent sticky, it is what later charger
     * reads see, until another sticky send replaces it.
     */
    private static Intent plugged(int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void headsetAndChargerReachTheNativeSide() throws Exception {
        SituationsService service = NativeLog.startService();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The USB plug is made sticky before the accessory exists, so the charger already counts
        // as connected.
        service.sendStickyBroadcast(plugged(BatteryManager.BATTERY_PLUGGED_USB));
        SituationsAccessory accessory = new SituationsAccessory();
        assertFalse(accessory.isAudio());
        audio.setWiredHeadsetOn(true);
        assertTrue(accessory.isAudio());
        assertTrue(accessory.isCharger());

        // A charger already connected is reported once, about 500 ms after registering.
        accessory.register();
        // The one-second sleep covers the roughly 500 ms delay before the first report.
        Thread.sleep(1000);
        assertEquals("[SituationsAccessory.chargerChanged(true)]", NativeLog.calls().toString());

        NativeLog.clear();
        // Headset state 1 and then 0 give one audioChanged each, in that order.
        service.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        service.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsAccessory.audioChanged(true), SituationsAccessory.audioChanged(false)]", NativeLog.calls().toString());

        NativeLog.clear();
        // Unplugged: nothing is logged right after idling, and chargerChanged(false) appears only
        // after the sleep.
        service.sendStickyBroadcast(plugged(0));
        service.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(getMainLooper()).idle();
        assertTrue(NativeLog.calls().isEmpty());
        Thread.sleep(1000);
        assertEquals("[SituationsAccessory.chargerChanged(false)]", NativeLog.calls().toString());
    }

    @Test
    public void chargingOrAnyPlugCountsAsCharger() {
        SituationsService service = NativeLog.startService();
        SituationsAccessory accessory = new SituationsAccessory();
        BatteryManager battery = (BatteryManager) service.getSystemService(Context.BATTERY_SERVICE);
        service.sendStickyBroadcast(plugged(0));
        assertFalse(accessory.isCharger());
        // Charging alone, with plug 0, is enough. AC and wireless plugs each count as a charger
        // once charging is off again.
        shadowOf(battery).setIsCharging(true);
        assertTrue(accessory.isCharger());
        shadowOf(battery).setIsCharging(false);
        for (int plug : new int[] {BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_PLUGGED_WIRELESS}) {
            service.sendStickyBroadcast(plugged(plug));
            assertTrue(accessory.isCharger());
        }
    }
}
