package com.zenrovex.situations;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;

import com.zenrovex.situations.plugins.SituationsBattery;
import com.zenrovex.situations.plugins.SituationsVolumeMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native side's part, and no more: with the service started, it creates plugins as the Qt core
 * does, calls them, lets Android report changes, and prints what arrives. Run with the README's
 * example command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void example() throws Exception {
        ServiceController<SituationsService> controller = Robolectric.buildService(SituationsService.class).create().startCommand(0, 1);
        SituationsService service = controller.get();

        // Android's state before the native side looks: battery at 45 of 50, media volume 3.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50);
        service.sendStickyBroadcast(battery);
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        // The Qt core creates its plugins in the service and registers them.
        SituationsBattery batteryPlugin = new SituationsBattery();
        SituationsVolumeMedia media = new SituationsVolumeMedia();
        SituationsTimer timer = new SituationsTimer();
        System.out.println("battery level() = " + batteryPlugin.level());
        System.out.println("media volume() = " + media.volume() + " of " + media.min() + ".." + media.max());
        batteryPlugin.register();
        media.register();

        // Android reports: the battery drops, the ringer goes silent, media volume is set meanwhile
        // and the ringer comes back to normal.
        service.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 40));
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        service.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        media.setVolume(7);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        service.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        System.out.println("media volume() = " + media.volume());

        // A 5 s timer: the alarm goes off and Android hands its intent to the service.
        timer.start(5000);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        System.out.println("alarm set for " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) + " ms from now");
        alarm.operation.send();
        controller.withIntent(shadowOf(service).getNextStartedService()).startCommand(0, 2);

        System.out.println("callbacks the native side received:");
        for (String call : NativeLog.calls()) {
            System.out.println("  " + call);
        }
    }
}
