/*
 * Tests SituationsBrightness. brightness returns -1 when the setting is unset, and hasAutomatic
 * depends on a light sensor being present. After register, changes to automatic mode and
 * brightness in Settings.System are reported, but a screen-off timeout change is not.
 * setBrightness works by starting BrightnessActivity, which writes both the setting and the window
 * brightness, then finishes between 400 and 600 ms later.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsBrightnessTest {
    @Test
    public void readsWatchesAndSetsTheBrightnessSettings() {
        SituationsService service = NativeLog.startService();
        SituationsBrightness brightness = new SituationsBrightness();
        // Robolectric has no brightness stored yet, so the -1 fallback shows.
        assertEquals(-1, brightness.brightness());
        assertFalse(brightness.hasAutomatic());
        shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        assertTrue(brightness.hasAutomatic());

        brightness.register();
        // Once idled, the mode write is reported first and then the brightness of 120. The timeout
        // change adds no call.
        brightness.setAutomatic(true);
        assertTrue(brightness.isAutomatic());
        Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        Settings.System.putInt(service.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsBrightness.automaticChanged(true), SituationsBrightness.brightnessChanged(120)]", NativeLog.calls().toString());
    }

    @Test
    public void brightnessActivityWritesTheLevelAndFinishes() {
        SituationsService service = NativeLog.startService();
        // The level travels to BrightnessActivity in the started intent.
        new SituationsBrightness().setBrightness(200);
        Intent intent = shadowOf(service).getNextStartedActivity();
        assertEquals(SituationsBrightness.BrightnessActivity.class.getName(), intent.getComponent().getClassName());

        SituationsBrightness.BrightnessActivity activity = Robolectric.buildActivity(SituationsBrightness.BrightnessActivity.class, intent).setup().get();
        // Not finished after 400 ms, finished by 600 ms. The window value is the level scaled to
        // 0..1: 200 / 255 ≈ 0.784.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(activity.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
        assertEquals(200, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(200 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.0001f);

        // Started without a level from setBrightness, the activity writes 30.
        Robolectric.buildActivity(SituationsBrightness.BrightnessActivity.class, new Intent(service, SituationsBrightness.BrightnessActivity.class)).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(30, Settings.System.getInt(service.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
    }
}
