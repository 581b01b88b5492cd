/*
 * Lists the launchable installed apps in a background scan and starts a chosen app even when the
 * screen is off or locked. setUpdating(true) starts one scan thread, which hands a JSON
 * label-to-package map to native code through applicationsChanged; updatingChanged reports when a
 * scan starts and when it ends. launch wakes the screen, then starts LaunchActivity directly or,
 * on Android 10 and newer without the overlay permission, posts a notification whose tap opens
 * Launcher. Both activities are short-lived trampolines that start the target package's launch
 * intent and then finish. mThread, guarded by this object's lock, is the only state the scan and
 * the public methods share.
 */
package com.zenrovex.situations.plugins;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zenrovex.situations.SituationsCommon;
import com.zenrovex.situations.SituationsNotification;

import java.util.List;

import org.json.JSONObject;

public class SituationsLaunch {
    
    /**
     * True from the start of a scan until the scan publishes its result or is cancelled.
     */
    public synchronized boolean isUpdating() { return (mThread != null); }
    /**
     * Repeated calls do nothing: true while a scan runs and false while idle both leave everything
     * as it is.
     */
    public synchronized void setUpdating(boolean updating) {
        try {
            if (updating && (mThread == null)) {
                // Called before the thread is created, so native code sees the start before any
                // result can arrive.
                updatingChanged(true);
                mThread = new Thread() {
                    public void run() {
                        // Maps each visible label to its package name, and put overwrites, so when
                        // two apps share a label only the one met later is kept.
                        JSONObject applications = new JSONObject();
                        PackageManager packageManager = mContext.getPackageManager();
                        Intent intent = null;
                        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        try {
                            for (ApplicationInfo packageInfo : packages) {
                                // Packages without a launcher entry get null here and are skipped,
                                // so only apps a user could open are listed.
                                intent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);
                                if (intent != null) {                                
                                    applications.put(packageInfo.loadLabel(packageManager).toString(), packageInfo.packageName);
                                }
                            }
                            // Nothing in the loop checks the interrupt flag, so a cancelled or
                            // replaced scan still runs to the end; this check drops its result.
                            synchronized (SituationsLaunch.this) {
                                if (mThread == this) {
                                    // The report is made while holding the lock, so a concurrent
                                    // setUpdating cannot clear mThread between the check and the
                                    // report.
                                    applicationsChanged(applications.toString());
                                    mThread = null;
                                    updatingChanged(false);
                                }
                            }
                        } catch (Throwable e) { e.printStackTrace(); }
                    }
                };
                mThread.start();
            } else if ((updating == false) && (mThread != null)) {
                // Clearing mThread right after the interrupt lets setUpdating(true) start a fresh
                // scan at once, even while the old thread is still running.
                mThread.interrupt();
                mThread = null;
                updatingChanged(false);
            }
        } catch (Throwable e) { e.printStackTrace(); }
    }
    
    /**
     * The id must be a package name, because both activities pass it to getLaunchIntentForPackage.
     */
    public void launch(final String id) {
        Context context = SituationsCommon.context();
        final PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);        	
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "SituationsLaunchWakeLock");
        // The timed acquire releases itself after 5000 ms, so no release call is needed;
        // ACQUIRE_CAUSES_WAKEUP turns the screen on instead of only keeping it on.
        wakeLock.acquire(5000);
	    // From Android 10 the platform blocks most background activity starts unless the app may
	    // draw overlays, so without that permission the launch waits for the user to tap a
	    // notification.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
	        if (Settings.canDrawOverlays(mContext)) {
 	        	Intent intent = new Intent(context, LaunchActivity.class);
 	        	intent.putExtra("appid", id);
 	        	// NEW_TASK is needed whenever the starting context is not an activity;
 	        	// MULTIPLE_TASK allows a further trampoline task even if one already exists.
 	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
 	        	context.startActivity(intent);
	        } else {
		        Intent launchIntent = new Intent(mContext, Launcher.class);
		        // A distinct action per id makes each app's PendingIntent distinct, because extras
		        // alone do not tell PendingIntents apart; with the shared request code,
		        // FLAG_UPDATE_CURRENT would otherwise rewrite an earlier notification's target.
		        launchIntent.setAction("SituationsLaunch"+id);
		        launchIntent.putExtra("launchId", id);
		        // FLAG_IMMUTABLE meets the platform rule, from Android 12, that every
		        // PendingIntent must declare whether it is mutable.
		        PendingIntent pendingLaunch = PendingIntent.getActivity(mContext, SituationsLaunch.NOTIFICATION_ID+28, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		        SituationsNotification.showLaunchNotification(mContext, pendingLaunch, id);
		    }
	    } else {
 	        	Intent intent = new Intent(context, LaunchActivity.class);
 	        	intent.putExtra("appid", id);
 	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
 	        	context.startActivity(intent);
	    }
    }

    /**
     * Returns the class name of the first activity that resolves the package's launch intent, or
     * an empty string when the package has no launcher entry or nothing resolves it.
     */
    public String getLaunchActivity(final String launchId) {
    	PackageManager pm = mContext.getPackageManager();
        Intent appStartIntent = pm.getLaunchIntentForPackage(launchId);
        String activity = "";
        List<ResolveInfo> infoList = appStartIntent != null ? pm.queryIntentActivities(appStartIntent, 0) : null;
 
        if(infoList != null && !infoList.isEmpty())
        {
            ResolveInfo info = infoList.get(0);
            activity = info.activityInfo.name;
        }
        return activity;
    }
    
    /**
     * Implemented natively; these are called both from the caller's thread and from the scan
     * thread.
     */
    private native void updatingChanged(boolean state);
    private native void applicationsChanged(String applications);

    /**
     * Notification target: draws edge to edge over the lock screen, starts the launch intent for
     * the launchId extra, and closes itself 500 ms later with no exit animation.
     */
    public static class Launcher extends Activity {
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Window   window   = getWindow();
            
            // Lets this window appear over the keyguard, so tapping the notification proceeds
            // without unlocking first.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            	window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            	window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
           	}
            // From Lollipop, the translucent flags just added are replaced by transparent bar
            // colours, which keep the bars see-through while the window draws their backgrounds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            	window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            	window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            	window.setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            	window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }
            // An existing handler is reused and its pending close is removed, so the 500 ms delay
            // restarts from now.
            if (mHandler == null) {
                mHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what ==  DELAYED_MESSAGE) {
                            finish();
                            overridePendingTransition(0, 0);
                        }
                        super.handleMessage(msg);
                    }
                };
            } else mHandler.removeMessages(DELAYED_MESSAGE);
            // Posted before the launch below but fires after it, so the activity finishes 500 ms
            // after the target app is started.
            Message msg  = mHandler.obtainMessage(DELAYED_MESSAGE);
    		mHandler.sendMessageDelayed(msg, 500);
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String activityName = bundle.getString("launchId");
            	// An unknown or uninstalled package yields null, so nothing is started, but the
            	// timer still closes the activity.
            	Intent launchIntent = getPackageManager().getLaunchIntentForPackage(activityName);
            	if (launchIntent != null) {
                	launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(launchIntent);
            	}
            }
        }
        
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (hasFocus) 
            		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            				  											 View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            				  											 View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        }

        private static final int DELAYED_MESSAGE = 1;
        private Handler mHandler = null;
    }
    
    /**
     * Direct-launch trampoline: shows over the lock screen, turns the screen on and asks for the
     * keyguard to be dismissed, then after 1000 ms starts the appid package and finishes.
     */
    public static class LaunchActivity extends Activity {
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        	// From O_MR1 the activity methods replace the window flags used on older versions.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            	setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // A secure keyguard still asks for credentials; the null callback means the
                // outcome is not observed.
                km.requestDismissKeyguard(this, null);
        	} else {
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
       		}
            if (mHandler == null) {
                mHandler = new Handler() {
                    public void handleMessage(Message msg) {
                        if (msg.what ==  DELAYED_MESSAGE) {
                            // Runs 1000 ms after onCreate; a failed start is caught, so the
                            // activity still finishes.
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(mAppId);
                            if (launchIntent != null) {
                                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    startActivity(launchIntent);
                                } catch (Throwable e) { e.printStackTrace(); }
                            }
                            finish();
                            overridePendingTransition(0, 0);
                        }
                        super.handleMessage(msg);
                    }
                };
            } else mHandler.removeMessages(DELAYED_MESSAGE);
            // Read before the message is sent, so the handler sees this intent's appid.
            mAppId = getIntent().getStringExtra("appid");
            Message msg  = mHandler.obtainMessage(DELAYED_MESSAGE);
    		mHandler.sendMessageDelayed(msg, 1000);
        }

        private static final int DELAYED_MESSAGE = 1;
        private Handler mHandler = null;
        private String  mAppId   = "";
    }

    /**
     * Taken once from SituationsCommon at construction; the scan, the wake lock, the overlay check
     * and the notification all use it.
     */
    private Context      mContext   = null;
    /**
     * The current scan thread, or null when idle; it is read and written only while holding this
     * object's lock.
     */
    private Thread       mThread    = null;

    private static final int NOTIFICATION_ID = 2;
    
    public SituationsLaunch() {
        mContext = SituationsCommon.context();
    }    
}
