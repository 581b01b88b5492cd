/*
 * Exposes the device-wide automatic sync switch to native code and reports when it changes.
 * register() subscribes to sync setting changes and keeps the returned handle; a non-null handle
 * means subscribed, which makes repeated register() or unregister() calls harmless. Each settings
 * notification re-reads the switch and pushes its value through enabledChanged.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

public class SituationsSync implements SyncStatusObserver {

    private Object mHandle = null;

    public SituationsSync() {
    }

    public void register() {
        if (mHandle == null) {
            // The opaque handle is the only way to remove this listener later.
            mHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS, this);
        }
    }

    public void unregister() {
        if (mHandle != null) {
            ContentResolver.removeStatusChangeListener(mHandle);
            mHandle = null;
        }
    }

    public boolean isEnabled() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    public void setEnabled(boolean enabled) {
        ContentResolver.setMasterSyncAutomatically(enabled);
    }

    @Override
    public void onStatusChanged(int which) {
        // Only settings changes are forwarded; other observer types do not trigger a report.
        if (which == ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) {
            try {
                enabledChanged(isEnabled());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private native void enabledChanged(boolean enabled);
}
