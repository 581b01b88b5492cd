/*
 * Exercises the ringer-profile and contact-call plugin against the audio, telephony, vibrator and
 * media player services: the profile derived from ringer mode and ring volume, a requested profile
 * re-applied when something undoes it, reports of incoming calls and messages, phone-number
 * matching, and measuring a notification sound. The native log is cleared between phases so each
 * assertion sees only its own entries.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsVolumeContactTest {
    @Test
    public void profileFollowsTheRingerAndARequestWaitsUntilInEffect() {
        SituationsService service = NativeLog.startService();
        AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        SituationsVolumeContact contact = new SituationsVolumeContact();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // With the normal ringer and ring volume 5 the profile reads 6, one above the volume.
        assertEquals(6, contact.profile());
        // Profile 1 maps to the vibrate ringer; each set reports the new profile once.
        contact.setProfile(1);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        contact.setProfile(0);
        assertEquals(0, contact.profile());
        contact.setProfile(4);
        assertEquals(4, contact.profile());
        assertEquals("[SituationsVolumeContact.profileChanged(1), SituationsVolumeContact.profileChanged(0), SituationsVolumeContact.profileChanged(4)]", NativeLog.calls().toString());

        // Another app switches to silent before the request took: the next ringer broadcast retries it.
        contact.register();
        shadowOf(getMainLooper()).idle();
        contact.setProfile(7);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        NativeLog.clear();
        service.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        assertEquals(7, contact.profile());
        assertTrue(NativeLog.calls().contains("SituationsVolumeContact.profileChanged(7)"));
        NativeLog.clear();
        // A second broadcast with nothing changed must report nothing.
        service.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        shadowOf(getMainLooper()).idle();
        assertTrue(NativeLog.calls().isEmpty());
        // A write of any System setting, here a made-up key, must make the plugin report the
        // profile again though it is still 7.
        Settings.System.putInt(service.getContentResolver(), "any", 1);
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsVolumeContact.profileChanged(7)]", NativeLog.calls().toString());
    }

    @Test
    public void callsSmsNumbersAndSounds() {
        SituationsService service = NativeLog.startService();
        SituationsVolumeContact contact = new SituationsVolumeContact();
        contact.register();
        shadowOf(getMainLooper()).idle();
        NativeLog.clear();
        TelephonyManager telephony = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing then idle reports the caller's number, then an empty number.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "+358401234567");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Of the three addresses the repeated sender is reported once, so two smsReceived entries
        // follow.
        service.sendBroadcast(NativeLog.smsReceived("+358401234567", "+358401234567", "+358501112233"));
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsVolumeContact.incomingCallChanged(+358401234567), SituationsVolumeContact.incomingCallChanged(), "
                + "SituationsVolumeContact.smsReceived(+358401234567), SituationsVolumeContact.smsReceived(+358501112233)]", NativeLog.calls().toString());

        // Numbers compare equal across international and national forms, but different subscriber
        // numbers do not.
        assertTrue(contact.compareNumbers("+358 40 123 4567", "0401234567"));
        assertFalse(contact.compareNumbers("0401234567", "0501234567"));
        shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
        assertTrue(SituationsVolumeContact.hasVibrator());
        // Before any media info is registered for the default notification sound its duration must
        // read 0.
        assertEquals(0, contact.notificationDuration());
        // With a sound to measure, the player that measured it is released.
        Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Registers a sound of 1500 ms under the default notification URI so a player can prepare
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service, tone), new ShadowMediaPlayer.MediaInfo(1500, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures the shadow of each player created from here on; the first one is the player
        // that measured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        assertEquals(1500, contact.notificationDuration());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        contact.playNotification("+358401234567");
        contact.stopNotification();
        contact.unregister();
    }
}
