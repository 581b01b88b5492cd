package com.zenrovex.situations;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What Robolectric's ContentResolver lacks, as Android does it. Named in robolectric.properties, so
 * every test has it.
 * - Sync status listeners: Robolectric keeps the master sync switch, but its
 *   addStatusChangeListener finds no content service. These are kept and told of settings
 *   changes when the switch is set, as the sync manager does.
 * - Content observers: Robolectric tells an observer only when the changed URI's text starts
 *   with the observer's. Android compares authority and path segments: it tells the observers
 *   of the changed URI and of its descendants, and those of its ancestors that asked for
 *   descendants.
 */
@Implements(ContentResolver.class)
public class ShadowContentResolverGaps extends ShadowContentResolver {
    private static final Map<Object, Map.Entry<Integer, SyncStatusObserver>> sListeners = new LinkedHashMap<>();
    private static final List<Observer> sObservers = new CopyOnWriteArrayList<>();

    private record Observer(Uri uri, boolean descendants, ContentObserver observer) {}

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

    @Implementation
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        forgetUnregistered();
        super.registerContentObserver(uri, notifyForDescendants, observer);
        sObservers.add(new Observer(uri, notifyForDescendants, observer));
    }

    @Implementation
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        forgetUnregistered();
        List<String> changed = segments(uri);
        for (Observer entry : sObservers) {
            List<String> observed = segments(entry.uri());
            boolean tells = changed.size() <= observed.size()
                    ? observed.subList(0, changed.size()).equals(changed)
                    : entry.descendants() && changed.subList(0, observed.size()).equals(observed);
            if (tells && (entry.observer() != observer || observer.deliverSelfNotifications())) {
                entry.observer().dispatchChange(entry.observer() == observer, uri);
            }
        }
    }

    /**
     * Robolectric's registry stays the record of who observes: it drops unregistered observers, and
     * all of them between tests, where it calls no resetter of this shadow.
     */
    private void forgetUnregistered() {
        sObservers.removeIf(entry -> !getContentObservers(entry.uri()).contains(entry.observer()));
    }

    private static List<String> segments(Uri uri) {
        List<String> segments = new ArrayList<>();
        segments.add(uri.getAuthority());
        segments.addAll(uri.getPathSegments());
        return segments;
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        sListeners.clear();
    }
}
