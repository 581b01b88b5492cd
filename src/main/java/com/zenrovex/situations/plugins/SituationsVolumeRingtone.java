/*
 * Exposes the ring stream volume to native code on a scale from min() 0 to max(). register() adds
 * a settings observer that reports volume() through volumeChanged on any system settings change,
 * and registers this receiver for ringer-mode broadcasts; unregister() removes both. setVolume()
 * writes only when the ringer is in normal mode. Otherwise it keeps the value in a static pending
 * field, which the next broadcast finding normal mode writes and then clears.
 */
package com.zenrovex.situations.plugins;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.zenrovex.situations.SituationsCommon;

public class SituationsVolumeRingtone extends BroadcastReceiver {

    /**
     * Static and shared by all instances; each call made outside normal mode replaces the previous
     * value.
     */
    static private int mPendingVolume = -1;                                                             // -1 no changes pending

    private class SettingsObserver extends ContentObserver {
        SettingsObserver() {
            // No Handler is given, so onChange runs on the thread that delivers the change.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                volumeChanged(volume());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private Context mContext = null;
    private SettingsObserver mSettingsObserver = null;
    private int mCurrentVolume = -1;

    public SituationsVolumeRingtone() {
        mContext = SituationsCommon.context();
    }

    private native void volumeChanged(int volume);

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void register() {
        mSettingsObserver = new SettingsObserver();
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);

        IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mContext.registerReceiver(this, filter);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR)
    public void unregister() {
        mContext.unregisterReceiver(this);
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        mSettingsObserver = null;
    }

    public int min() {
        return 0;
    }

    public int max() {
        AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            return audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        }

        return 0;
    }

    public int volume() {
        AudioManager audio = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            return audio.getStreamVolume(AudioManager.STREAM_RING);
        } else {
            return 0;
        }
    }

    public void setVolume(int volume) {
        try {
            AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                // In silent or vibrate mode only the target is recorded; the stream is written
                // once the ringer returns to normal mode.
                if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    mPendingVolume = volume;
                } else {
                    int v = volume();
                    // No write happens when the ring stream already holds the value; a pending
                    // value stays until the broadcast handler clears it.
                    if (volume != v) {
                        audio.setStreamVolume(AudioManager.STREAM_RING, volume, 0);
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                // Example: setVolume(6) while in vibrate mode stores 6; switching to normal writes
                // 6 and resets the field to -1.
                if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    if (mPendingVolume >= 0) {
                        setVolume(mPendingVolume);
                    }

                    mPendingVolume = -1;
                }
            }

            // Reports the current ring volume after each ringer-mode broadcast, but only while
            // registered.
            if (mSettingsObserver != null) {
                try {
                    volumeChanged(volume());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
