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

    /** Waits, up to 5 s, for a worker thread's call to reach the native side. */
    public static void await(String call) throws InterruptedException {
        for (int i = 0; i < 100 && !calls().contains(call); i++) {
            Thread.sleep(50);
        }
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

    /**
     * The SMS_RECEIVED broadcast as the radio hands it over: one GSM SMS-DELIVER PDU per sender,
     * each with the text "A". Senders are international numbers with an even count of digits.
     */
    public static android.content.Intent smsReceived(String... senders) {
        Object[] pdus = new Object[senders.length];
        for (int i = 0; i < senders.length; i++) {
            String digits = senders[i].substring(1);
            StringBuilder hex = new StringBuilder(String.format("00040%X91", digits.length()));
            for (int d = 0; d < digits.length(); d += 2) {
                hex.append(digits.charAt(d + 1)).append(digits.charAt(d));
            }
            hex.append("00006221711200000001" + "41");
            byte[] pdu = new byte[hex.length() / 2];
            for (int b = 0; b < pdu.length; b++) {
                pdu[b] = (byte) Integer.parseInt(hex.substring(2 * b, 2 * b + 2), 16);
            }
            pdus[i] = pdu;
        }
        return new android.content.Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    public static SituationsService startService() {
        return serviceController().get();
    }
}
