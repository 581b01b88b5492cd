/*
 * Drives six single-stream volume plugins through one table and a reflective caller, checking that
 * each reads, sets and reports only its own audio stream and stops reporting after unregister. A
 * second test checks that the ring and notification plugins hold a requested level while the
 * ringer is not normal and apply it once it is.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsVolumeTest {
    /**
     * Each row pairs a plugin class with the stream it must control; the second test picks rows 2
     * and 3 by index, so the order matters.
     */
    private static final Object[][] PLUGINS = {
            {SituationsVolumeAlarm.class, AudioManager.STREAM_ALARM},
            {SituationsVolumeMedia.class, AudioManager.STREAM_MUSIC},
            {SituationsVolumeNotifications.class, AudioManager.STREAM_NOTIFICATION},
            {SituationsVolumeRingtone.class, AudioManager.STREAM_RING},
            {SituationsVolumeSystem.class, AudioManager.STREAM_SYSTEM},
            {SituationsVolumeVoiceCall.class, AudioManager.STREAM_VOICE_CALL},
    };

    /** The native side calls the plugins' public methods by name, as JNI does. */
    private static Object call(Object plugin, String name, Object... args) throws Exception {
        // Takes the first public method, inherited ones included, with the given name and argument
        // count, so overloads of equal count are not told apart. Results come back boxed, so the
        // assertions compare Integer objects.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(plugin, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void eachPluginReadsSetsAndReportsItsOwnStream() throws Exception {
        SituationsService service = NativeLog.startService();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        for (Object[] row : PLUGINS) {
            // A fresh instance per row, built by its public no-argument constructor.
            Object plugin = ((Class<?>) row[0]).getConstructor().newInstance();
            int stream = (Integer) row[1];
            String name = ((Class<?>) row[0]).getSimpleName();
            assertEquals(name, 0, call(plugin, "min"));
            assertEquals(name, audio.getStreamMaxVolume(stream), call(plugin, "max"));
            call(plugin, "setVolume", 4);
            assertEquals(name, 4, audio.getStreamVolume(stream));
            assertEquals(name, 4, call(plugin, "volume"));

            NativeLog.clear();
            call(plugin, "register");
            audio.setStreamVolume(stream, 2, 0);
            // The setting key carries the plugin name, so each row writes its own; after the idle
            // the plugin must report the stream volume 2 exactly once.
            Settings.System.putInt(service.getContentResolver(), "volume_" + name, 2);
            shadowOf(getMainLooper()).idle();
            call(plugin, "unregister");
            // A change after unregister must add nothing, leaving a single log entry.
            Settings.System.putInt(service.getContentResolver(), "volume_" + name, 3);
            shadowOf(getMainLooper()).idle();
            assertEquals(name + ".volumeChanged(2)", String.join(",", NativeLog.calls()));
        }
    }

    @Test
    public void ringAndNotificationVolumesWaitForTheNormalRinger() throws Exception {
        SituationsService service = NativeLog.startService();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // Rows 2 and 3 are the notification and ring plugins.
        for (Object[] row : new Object[][] {PLUGINS[2], PLUGINS[3]}) {
            Object plugin = ((Class<?>) row[0]).getConstructor().newInstance();
            int stream = (Integer) row[1];
            audio.setStreamVolume(stream, 1, 0);
            call(plugin, "register");
            // In vibrate mode the set to 6 is held back and the stream stays at 1, even after a
            // ringer broadcast.
            audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            call(plugin, "setVolume", 6);
            assertEquals(1, audio.getStreamVolume(stream));
            service.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
            shadowOf(getMainLooper()).idle();
            assertEquals(1, audio.getStreamVolume(stream));
            // Back in normal mode, the next ringer broadcast applies the held 6.
            audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            service.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
            shadowOf(getMainLooper()).idle();
            assertEquals(6, audio.getStreamVolume(stream));
            call(plugin, "unregister");
        }
    }
}
