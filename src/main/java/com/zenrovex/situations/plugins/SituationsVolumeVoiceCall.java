/*
 * Reads, sets and reports the volume of the voice-call stream, with the same observer pattern as
 * the system-volume plugin but without the ringer receiver or a pending level. register() watches
 * every Settings.System row, and each change calls the native volumeChanged with the current call
 * volume. max() and volume() return 0 when no AudioManager is available. setVolume logs failures
 * instead of throwing.
 */
package com.zenrovex.situations.plugins;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.zenrovex.situations.SituationsCommon;

public class SituationsVolumeVoiceCall {
    private Context mContext = null;
    private SettingsObserver mSettingsObserver = null;

    public SituationsVolumeVoiceCall() {
        mContext = SituationsCommon.context();
    }

    public void register() {
        mSettingsObserver = new SettingsObserver();
        // Descendants are included, so an unrelated system-setting change also reports the current
        // call volume.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);
    }

    public void unregister() {
        // Expects register() to have created the observer first; afterwards the field is null
        // again.
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        mSettingsObserver = null;
    }

    public int max() {
        int result = 0;
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            result = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        }
        return result;
    }

    public int min() {
        return 0;
    }

    public int volume() {
        int result = 0;
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            result = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
        return result;
    }

    public void setVolume(int value) {
        try {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Flags 0 means no volume UI is shown; the resulting settings change reaches
                // native code through the observer.
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, value, 0);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private native void volumeChanged(int value);

    private class SettingsObserver extends ContentObserver {
        SettingsObserver() {
            // With no Handler, onChange is not posted to a Looper and may run off the main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form, so each dispatch path reports once.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                volumeChanged(volume());
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
