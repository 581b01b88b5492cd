package com.zenrovex.situations;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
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

    /**
     * Sets a static field as a new process would hold it: Robolectric keeps the app's statics from
     * one test to the next, where Android starts the app's process afresh.
     */
    public static void setStatic(Class<?> type, String field, Object value) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts SituationsService as Android does; the plugins then take it as their context. */
    public static ServiceController<SituationsService> serviceController() {
        setStatic(SituationsNotification.class, "mIsForeground", false);
        ServiceController<SituationsService> controller = Robolectric.buildService(SituationsService.class).create().startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    public static SituationsService startService() {
        return serviceController().get();
    }
}
