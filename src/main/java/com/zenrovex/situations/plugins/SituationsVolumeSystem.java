/*
 * Reads, sets and reports the volume of the system-sounds stream, and passes each change to native
 * code through volumeChanged. register() hooks a content observer on every Settings.System row and
 * a receiver for ringer-mode changes, and both paths end by reporting the current stream level.
 * setVolume keeps a static pending level when the ringer is not in normal mode and the new level
 * did not take, and onReceive re-applies that level once the mode is normal again. unregister()
 * hands the same observer and receiver back to the context, so it must follow a register() call.
 */
package com.zenrovex.situations.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.zenrovex.situations.SituationsCommon;

public class SituationsVolumeSystem extends BroadcastReceiver {
    /**
     * -1 means nothing is pending; any value of 0 or more is a level still to be re-applied. It is
     * static, so every instance shares it.
     */
    private static int mPendingVolume = -1;

    private Context mContext = null;
    /**
     * Null before register() and after unregister(); onReceive reports a volume only while it is
     * set.
     */
    private SettingsObserver mSettingsObserver = null;

    public SituationsVolumeSystem() {
        mContext = SituationsCommon.context();
    }

    public void register() {
        mSettingsObserver = new SettingsObserver();
        // Descendants are included, so a change to any system setting triggers a report, even when
        // the volume itself did not change.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);

        IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        mSettingsObserver = null;
    }

    /**
     * Returns 0 when no AudioManager is available, which collapses the range to 0..0 together with
     * min().
     */
    public int max() {
        int result = 0;
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            result = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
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
            result = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        return result;
    }

    public void setVolume(int value) {
        try {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Flags 0 means no volume UI is shown and no feedback sound is played.
                audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, value, 0);
                // Outside normal ringer mode the new value may not stick. If the read-back
                // differs, it is kept and re-applied once the mode returns to normal. If it
                // sticks, an older kept value is dropped.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    // Reads the stream back at once. For example, in vibrate mode, setting 5 and
                    // reading back 0 stores 5 as pending.
                    if (value != volume()) {
                        mPendingVolume = value;
                    } else {
                        mPendingVolume = -1;
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    // setVolume runs here in normal mode, so it leaves the pending value alone;
                    // the next line clears it.
                    if (mPendingVolume >= 0) {
                        setVolume(mPendingVolume);
                    }
                    mPendingVolume = -1;
                }
            }
            // A broadcast that arrives after unregister() reports nothing.
            if (mSettingsObserver != null) {
                try {
                    volumeChanged(volume());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    private native void volumeChanged(int value);

    private class SettingsObserver extends ContentObserver {
        SettingsObserver() {
            // With no Handler, the callback is not posted to a Looper, so volumeChanged can run
            // off the main thread.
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
