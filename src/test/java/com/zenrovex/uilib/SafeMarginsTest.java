/*
 * Checks that SafeMargins reports the decor view's layout to the native side, as NativeLog records
 * it, only between register and unregister.
 */
package com.zenrovex.uilib;

import android.view.View;

import com.zenrovex.situations.NativeLog;
import com.zenrovex.situations.SituationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SafeMarginsTest {
    @Test
    public void reportsLayoutChangesWhileRegistered() {
        SituationsActivity activity = Robolectric.buildActivity(SituationsActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        SafeMargins margins = new SafeMargins(activity);
        decor.layout(0, 0, 100, 200);
        // A layout before register yields no call.
        assertTrue(NativeLog.calls().isEmpty());

        margins.register();
        decor.layout(0, 0, 480, 800);
        android.graphics.Rect frame = new android.graphics.Rect();
        decor.getWindowVisibleDisplayFrame(frame);
        // The expected call carries the new decor bounds and the window's visible display frame;
        // the frame is read from the same view, so the test does not hang on its values.
        assertEquals("[SafeMargins.changed(Rect(0, 0 - 480, 800), " + frame + ")]", NativeLog.calls().toString());

        // A layout to empty bounds adds no call, so the count stays at one.
        decor.layout(0, 0, 0, 0);
        assertEquals(1, NativeLog.calls().size());
        margins.unregister();
        decor.layout(0, 0, 320, 640);
        // After unregister a new layout adds nothing.
        assertEquals(1, NativeLog.calls().size());
    }
}
