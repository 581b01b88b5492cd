/*
 * Tracks whether a phone call is in progress and reports each change to native code. register and
 * unregister post their work to the main looper, where the PhoneStateListener is built and
 * attached, or detached and cleared. The listener field is therefore only written on that thread.
 * isCallActive instead asks the telecom service directly on the caller's thread.
 */
package com.zenrovex.situations;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class SituationsCallMonitor {
    private Context mContext = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private PhoneStateListener mPhoneStateListener = null;

    public SituationsCallMonitor() {
        // The context is read once here, so SituationsCommon.setContext has to run before this
        // constructor; it is not re-read later.
        mContext = SituationsCommon.context();
    }

    public void register() {
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPhoneStateListener = new PhoneStateListener() {
                            // Starts false, so an idle state reports nothing, while the first
                            // non-idle state reports true once.
                            private boolean mCallActive = false;
                            @Override
                            public void onCallStateChanged(int state, String number) {
                                boolean isCallActive = (state != TelephonyManager.CALL_STATE_IDLE);
                                // Only transitions are forwarded: ringing followed by off-hook
                                // counts as active both times and yields a single
                                // callActiveChanged(true), and the later return to idle yields one
                                // false.
                                if (isCallActive != mCallActive) {
                                    mCallActive = isCallActive;
                                    // Anything thrown by the native call is printed here so it
                                    // cannot escape the telephony callback.
                                    try { callActiveChanged(mCallActive); } catch (Throwable ex) { ex.printStackTrace(); }
                                }
                            }
                        };
                        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    } catch (Throwable ex) { ex.printStackTrace(); }
                }
            });
        } catch (Throwable ex) { ex.printStackTrace(); }
    }

    public void unregister() {
        try {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        // LISTEN_NONE detaches the listener, and clearing the field lets a later
                        // register build a fresh one.
                        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                        mPhoneStateListener = null;
                    } catch (Throwable ex) { ex.printStackTrace(); }
                }
            });
        } catch (Throwable ex) { ex.printStackTrace(); }
    }

    public boolean isCallActive() {
        boolean isCallActive = false;
        try {
            TelecomManager telecomManager = (TelecomManager)mContext.getSystemService(Context.TELECOM_SERVICE);
            // Any exception, such as a missing phone permission, leaves the result false.
            isCallActive = (telecomManager.isInCall());
        } catch (Throwable ex) { ex.printStackTrace(); }
        return isCallActive;
    }

    /**
     * Implemented in native code and called on the main thread, from the listener above.
     */
    private native void callActiveChanged(boolean isCallActive);
}
