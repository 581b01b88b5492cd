package com.zenrovex.situations;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What Robolectric's ContentResolver lacks, as Android does it. Named in robolectric.properties, so
 * every test has it.
 * - Sync status listeners: Robolectric keeps the master sync switch, but its
 *   addStatusChangeListener finds no content service. These are kept and told of settings
 *   changes when the switch is set, as the sync manager does.
 * - Thumbnails: Robolectric's legacy graphics cannot decode from a file descriptor, which
 *   loadThumbnail uses. The image is read as a stream and scaled down to fit the size.
 */
@Implements(ContentResolver.class)
public class ShadowContentResolverGaps extends ShadowContentResolver {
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

    @Implementation
    protected Bitmap loadThumbnail(Uri uri, Size size, CancellationSignal signal) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("No image at " + uri);
            }
            float scale = Math.min(1f, Math.min((float) size.getWidth() / bitmap.getWidth(), (float) size.getHeight() / bitmap.getHeight()));
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        sListeners.clear();
    }
}
