package com.zenrovex.situations;

import android.app.Service;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** What the native side received: the SituationsNative log of the native stand-in. */
public final class NativeLog {
    private NativeLog() {}

    public static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SituationsNative")) {
            calls.add(item.msg);
        }
        return calls;
    }

    public static void clear() {
        ShadowLog.clear();
    }

    /** Starts SituationsService as Android does; the plugins then take it as their context. */
    public static SituationsService startService() {
        SituationsService service = Robolectric.buildService(SituationsService.class).create().startCommand(0, 1).get();
        shadowOf(getMainLooper()).idle();
        return service;
    }
}
