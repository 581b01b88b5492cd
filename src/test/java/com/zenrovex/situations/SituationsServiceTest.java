/*
 * Tests SituationsService's start. It runs in the foreground under id 1 with a "Situations"
 * notification and icon, and it is the context SituationsCommon hands out. A start command calls
 * its "handler" class only when that class is in the com.zenrovex.situations package or below. The
 * second test shows billing requests answering with empty results when no store is present, and
 * signature checks failing.
 */
package com.zenrovex.situations;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsServiceTest {
    @Test
    public void startsInTheForegroundAndDispatchesHandlersOfItsOwnPackage() {
        ServiceController<SituationsService> controller = NativeLog.serviceController();
        SituationsService service = controller.get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Situations", notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals(com.zenrovex.situations2.R.mipmap.ic_status, notification.getSmallIcon().getResId());
        assertSame(service);

        // The plugins subpackage counts as the service's own, so the handler runs, and the "reset"
        // extra makes isReset true.
        controller.withIntent(new Intent().putExtra("handler", "com.zenrovex.situations.plugins.SituationsCell").putExtra("reset", true)).startCommand(0, 2);
        assertTrue(NativeLog.calls().contains("SituationsCell.cellsChanged()"));
        assertTrue(service.isReset());

        NativeLog.clear();
        // "com.zenrovex.situationsX" shares the text prefix but is not the package, so like the
        // foreign class it is not dispatched. With no reset extra, isReset is false again.
        controller.withIntent(new Intent().putExtra("handler", "com.zenrovex.situationsX.Other")).startCommand(0, 3);
        controller.withIntent(new Intent().putExtra("handler", "org.example.Timer")).startCommand(0, 4);
        assertTrue(NativeLog.calls().isEmpty());
        assertFalse(service.isReset());
    }

    @Test
    public void billingStaysUnpaidWithoutThePlayStore() {
        SituationsService service = NativeLog.startService();
        // Three requests, one of them malformed and one empty, leave exactly these two callbacks
        // in the log.
        service.requestDetails("[\"pro\"]");
        service.requestDetails("not json");
        service.requestPurchases("");
        assertEquals(java.util.Arrays.asList("SituationsService.detailsReceived([])", "SituationsService.purchasesReceived()"), NativeLog.calls());
        // Half of the key is the native side's: what does not make a key, or a signature that does
        // not verify against it, is refused.
        assertFalse(service.verify("{\"productId\":\"pro\"}", "c2lnbmF0dXJl", "AAAA"));
    }

    /**
     * Checks identity with assertSame, not equality: SituationsCommon.context must be this very
     * service object.
     */
    private static void assertSame(SituationsService service) {
        org.junit.Assert.assertSame(service, SituationsCommon.context());
    }
}
