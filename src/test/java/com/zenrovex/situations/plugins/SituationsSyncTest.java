/*
 * Checks the master-sync plugin: its setter changes the value it reads back, status callbacks and
 * repeated register calls add no extra reports, and after one unregister nothing more is reported.
 */
package com.zenrovex.situations.plugins;

import android.content.ContentResolver;

import com.zenrovex.situations.NativeLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SituationsSyncTest {
    @Test
    public void masterSyncAndItsSettingsChanges() {
        NativeLog.startService();
        SituationsSync sync = new SituationsSync();
        sync.setEnabled(true);
        assertTrue(sync.isEnabled());
        sync.register();
        sync.register();
        sync.setEnabled(false);
        assertFalse(sync.isEnabled());
        // A sync status callback with no change to the setting must add no report, so the log
        // holds one entry.
        sync.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        assertEquals("[SituationsSync.enabledChanged(false)]", NativeLog.calls().toString());
        sync.unregister();
        sync.setEnabled(true);
        assertEquals(1, NativeLog.calls().size());
    }
}
