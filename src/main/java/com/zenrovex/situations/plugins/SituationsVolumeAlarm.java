/*
 * Reads and sets the alarm stream volume for native code and reports changes. Changes are detected
 * by an observer on all system settings and by the ringer-mode broadcast, and both push the
 * current alarm volume through volumeChanged. setVolume() remembers a value that did not take
 * effect while the ringer mode was not normal, and onReceive applies it again once the ringer mode
 * returns to normal. register() creates the observer that unregister() removes, so the two are
 * meant to be called in pairs.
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

public class SituationsVolumeAlarm extends BroadcastReceiver {

    private Context mContext = null;
    private SettingsObserver mSettingsObserver = null;
    /**
     * -1 means nothing is pending; static, so the value is shared by every instance.
     */
    private static int mPendingVolume = -1;

    public SituationsVolumeAlarm() {
        mContext = SituationsCommon.context();
    }

    public void register() {
        mSettingsObserver = new SettingsObserver();
        // Descendant URIs are included, so a change to any system setting, related or not,
        // triggers a report.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsObserver);

        IntentFilter intentFilter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
        mContext.registerReceiver(this, intentFilter);
    }

    public void unregister() {
        mContext.unregisterReceiver(this);
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        mSettingsObserver = null;
    }

    public int min() {
        return 0;
    }

    /**
     * Upper bound of the alarm stream, or 0 without an AudioManager; min() fixes the lower bound
     * at 0.
     */
    public int max() {
        int max = 0;
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        }
        return max;
    }

    public int volume() {
        int volume = 0;
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
        return volume;
    }

    public void setVolume(int volume) {
        try {
            AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                // Flags of 0 set the volume without showing UI or playing a sound.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, volume, 0);

                // Volume could not be applied outside normal ringer mode; retry when it returns.
                // Once a value is applied, an older one is no longer retried.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL && volume != volume()) {
                    mPendingVolume = volume;
                } else {
                    mPendingVolume = -1;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private class SettingsObserver extends ContentObserver {

        SettingsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback delegates so both variants report the same way.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // The changed URI is ignored; the current alarm volume is reported on every settings
            // change.
            try {
                volumeChanged(volume());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                // setVolume() may store the value again, but the next line clears it anyway, so a
                // pending value is retried at most once per return to normal mode.
                if (mPendingVolume >= 0) {
                    setVolume(mPendingVolume);
                }
                mPendingVolume = -1;
            }

            // Reports only while registered, because unregister() sets the observer to null.
            if (mSettingsObserver != null) {
                try {
                    volumeChanged(volume());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Native callback receiving the current alarm volume, within min() and max().
     */
    private native void volumeChanged(int volume);
}
