package com.zenrovex.situations;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A one-shot alarm that calls native timeout(). Only the most recently started instance is active,
 * through a static reference.
 */
public class SituationsTimer {

    public SituationsTimer() {
        /* Take reference to the context */
        mContext = SituationsCommon.context();

        /* Create wakelock */
        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zenrovex.situations.timerlock");

        /* Create pending intent for alarm manager */
        Intent intent = new Intent(mContext, mContext.getClass());
        // Sends the alarm back through the service's handler dispatch, which loads this class by
        // name and calls handleIntent.
        intent.putExtra("handler", SituationsTimer.class.getCanonicalName());
        intent.setAction("SituationsTimer");
        // The fixed request code makes all timers share one PendingIntent, so starting any timer
        // replaces the previous alarm.
        mPendingIntent = PendingIntent.getService(mContext, 1000, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void start(int msec) {
        // Starting a timer also replaces whichever timer was active before.
        mActiveTimer.set(this);
        // msec is relative to wall-clock time, e.g. now + 5000 for a 5 s timer.
        mTarget = System.currentTimeMillis() + msec;

        /* Use alarm manager to start timer */
        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // An exact alarm that still fires while the device idles.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, mTarget, mPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, mTarget, mPendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, mTarget, mPendingIntent);
        }
    }

    public void stop() {
        // A value of -1 means not armed, so stopping an idle timer does nothing. A timer that a
        // later start replaced no longer owns the shared alarm, so stopping it leaves that alarm.
        if (mTarget >= 0 && mActiveTimer.compareAndSet(this, null)) {
            AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mPendingIntent);

            mTarget = -1;
        }
    }

    private void handleTimeout() {
        try {
            // State is cleared before the native call, so timeout() may start the timer again.
            mTarget = -1;
            mActiveTimer.set(null);

            /* Wake up device and move execution to registered timer receiver */
            mWakeLock.acquire(100);
            timeout();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void handleIntent(Intent intent) {
        SituationsTimer activeTimer = mActiveTimer.get();

        // An alarm that arrives after stop() or after another start finds nothing here, or the
        // newer timer.
        if (activeTimer != null) {
            activeTimer.handleTimeout();
        }
    }

    private native void timeout();

    private Context mContext = null;
    private PowerManager.WakeLock mWakeLock = null;
    private PendingIntent mPendingIntent = null;
    private long mTarget = -1;

    private static final AtomicReference<SituationsTimer> mActiveTimer = new AtomicReference<SituationsTimer>();
}
