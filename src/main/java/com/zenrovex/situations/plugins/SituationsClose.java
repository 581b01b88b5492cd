/*
 * Lists launchable apps and closes one app or all running launchable apps, reporting each step to
 * native code. setUpdating(true) starts a background scan whose result arrives through
 * applicationsChanged() followed by updatingChanged(false), and setUpdating(false) cancels it.
 * Both close paths first bring up the home screen, hold a partial wake lock, wait 500 ms on a
 * Timer, then call killBackgroundProcesses and report each package through applicationKilled()
 * before releasing the lock.
 */
package com.zenrovex.situations.plugins;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;

import com.zenrovex.situations.SituationsCommon;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class SituationsClose
{
    private Context mContext = null;
    /**
     * Guarded by this object's monitor. Non-null means a scan is running, and its identity lets a
     * finished scan tell whether it was cancelled or replaced.
     */
    private Thread mThread = null;

    public SituationsClose()
    {
        super();

        this.mContext = SituationsCommon.context();
    }

    public synchronized boolean isUpdating()
    {
        return mThread != null;
    }

    public synchronized void setUpdating(boolean value)
    {
        try {
            // Starting while a scan runs, or stopping while idle, does nothing and sends no
            // report.
            if (value && (mThread == null)) {
                updatingChanged(true);

                mThread = new Thread() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        PackageManager packageManager = mContext.getPackageManager();
                        List<ApplicationInfo> applicationsList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

                        try {
                            for (ApplicationInfo applicationInfo : applicationsList) {
                                // Only apps with a launcher entry are listed. Keys are display
                                // labels, so two apps both labelled "Camera" leave only the
                                // package that came last in the list.
                                if (packageManager.getLaunchIntentForPackage(applicationInfo.packageName) != null) {
                                    String title = applicationInfo.loadLabel(packageManager).toString();
                                    jsonObject.put(title, applicationInfo.packageName);
                                }
                            }

                            // setUpdating(false) clears mThread and a new start replaces it. A scan
                            // that was cancelled while in progress therefore reports nothing more.
                            synchronized (SituationsClose.this) {
                                if (mThread == this) {
                                    applicationsChanged(jsonObject.toString());
                                    mThread = null;

                                    updatingChanged(false);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                };
                mThread.start();
            }
            else if (!value && (mThread != null)){
                // The scan loop never checks the interrupt flag and runs to the end. The mThread
                // check inside it is what drops its result.
                mThread.interrupt();
                mThread = null;

                updatingChanged(false);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("InvalidWakeLockTag")
    public void close(final String applicationId)
    {
        // killBackgroundProcesses affects only background processes, so the home screen is brought
        // forward first and the kill waits 500 ms.
        activateHomescreen();

        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SituationsCloseJavaWakeLock");
        // The lock has no timeout and is released only at the end of the timer task.
        wakeLock.acquire();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() { @Override public void run() {
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                activityManager.killBackgroundProcesses(applicationId);
                try {
                    applicationKilled(applicationId);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Cancelling after this one-shot task ends the Timer's own thread.
            timer.cancel();
            wakeLock.release();
        }}, 500);
    }

    @SuppressLint("InvalidWakeLockTag")
    public void closeAll()
    {
        activateHomescreen();

        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SituationsCloseAllJavaWakeLock");
        wakeLock.acquire();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() { @Override public void run() {
            // The package scan and kill loop run on a fresh thread so the timer task itself
            // finishes right after starting it. That thread releases the wake lock when done.
            new Thread() {
                @Override
                public void run() {
                    PackageManager packageManager = mContext.getPackageManager();
                    ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    ResolveInfo homeInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    try {
                        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        for (ApplicationInfo applicationInfo : applicationInfos) {
                            // Apps in the stopped state have no processes to kill, so they are
                            // skipped.
                            if ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                                Intent applicationInfoIntent = packageManager.getLaunchIntentForPackage(applicationInfo.packageName);
                                // The current home-screen package and one hard-coded package are
                                // never killed. Only apps with a launcher entry are considered.
                                if ((applicationInfoIntent != null) && !applicationInfo.packageName.equals(homeInfo.activityInfo.packageName) && !applicationInfo.packageName.equals("com.zenrovex.situations2")) {
                                    activityManager.killBackgroundProcesses(applicationInfo.packageName);
                                    applicationKilled(applicationInfo.packageName);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // The lock acquired in closeAll() is released here, after the loop, whether or
                    // not the loop threw.
                    wakeLock.release();
                }
            }.start();

            timer.cancel();
        }}, 500);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the stored context may not be an activity.
     */
    private void activateHomescreen()
    {
        Intent intentHome = new Intent(Intent.ACTION_MAIN);
        intentHome.addCategory(Intent.CATEGORY_HOME);
        intentHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intentHome);
    }

    /**
     * Implemented natively. These report scan start and stop, the scanned label-to-package JSON,
     * and each package that was killed.
     */
    private native void updatingChanged(boolean value);
    private native void applicationsChanged(String data);
    private native void applicationKilled(String applicationId);

}
