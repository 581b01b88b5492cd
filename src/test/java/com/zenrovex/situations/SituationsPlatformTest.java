/*
 * Checks that translate and trace do nothing until a SituationsPlatform instance exists, and reach
 * the native side once one does. It also checks that after register a locale-change broadcast
 * reports the new language and country. The exact order of the three native calls is asserted.
 */
package com.zenrovex.situations;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SituationsPlatformTest {
    @Test
    public void translateTraceAndLocaleReachTheNativeSide() {
        SituationsService service = NativeLog.startService();
        NativeLog.setStatic(SituationsPlatform.class, "mInstance", null);
        // Without an instance, translate returns the empty string and trace leaves no native call.
        assertEquals("", SituationsPlatform.translate("import"));
        SituationsPlatform.trace("dropped");
        assertTrue(NativeLog.calls().isEmpty());

        SituationsPlatform platform = new SituationsPlatform();
        assertEquals("import", SituationsPlatform.translate("import"));
        SituationsPlatform.trace("hello");
        platform.register();
        // The default locale is set before the broadcast so the receiver reads fi and FI. Idling
        // delivers the broadcast.
        Locale.setDefault(new Locale("fi", "FI"));
        service.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(getMainLooper()).idle();
        assertEquals("[SituationsPlatform.qtTranslate(import), SituationsPlatform.qtTrace(hello), SituationsPlatform.localeChanged(fi, FI)]", NativeLog.calls().toString());
    }
}
