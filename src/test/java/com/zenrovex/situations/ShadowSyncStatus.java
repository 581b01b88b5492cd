package com.zenrovex.situations;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Robolectric keeps the master sync switch but has no sync status listeners (its
 * addStatusChangeListener finds no content service). This keeps them and tells those that asked
 * for settings changes when the switch is set, as Android's sync manager does. Named in
 * robolectric.properties, so every test has it.
 */
@Implements(ContentResolver.class)
public class ShadowSyncStatus extends ShadowContentResolver {
    private static final Map<Object, Map.Entry<Integer, SyncStatusObserver>> sListeners = new LinkedHashMap<>();

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        Object handle = new Object();
        sListeners.put(handle, Map.entry(mask, callback));
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        sListeners.remove(handle);
    }

    @Implementation
    protected static void setMasterSyncAutomatically(boolean sync) {
        ShadowContentResolver.setMasterSyncAutomatically(sync);
        for (Map.Entry<Integer, SyncStatusObserver> listener : sListeners.values().toArray(new Map.Entry[0])) {
            if ((listener.getKey() & ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS) != 0) {
                listener.getValue().onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_SETTINGS);
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        sListeners.clear();
    }
}
