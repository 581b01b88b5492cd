/*
 * Checks that the display plugin reports screen-off and screen-on broadcasts to the native side as
 * activeChanged, starting from an active default display.
 */
package com.zenrovex.situations.plugins;

import android.content.Intent;
import android.view.Display;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsDisplayTest {
    @Test
    public void screenOffAndOnAreReported() {
        SituationsService service = NativeLog.startService();
        SituationsDisplay display = new SituationsDisplay();
        assertTrue(display.isActive());
        display.register();
        // The display state is set before each broadcast, so it already matches when that
        // broadcast is handled.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_DOZE);
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        // A dozing display after SCREEN_ON still counts as active, so the second report is true.
        assertEquals("[SituationsDisplay.activeChanged(false), SituationsDisplay.activeChanged(true)]", NativeLog.calls().toString());
    }
}
