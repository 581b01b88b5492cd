/*
 * Receives activity-recognition updates from Play services and sends each detected activity's
 * confidence to native code as JSON. The updates go to a PendingIntent for ActivityService, which
 * rebroadcasts the result under this app's action and permission. The inner receiver, registered
 * in register(), turns it into JSON. The client field marks whether updates are on, and
 * setInterval changes the rate while they are.
 */
package com.zenrovex.situations.plugins;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.zenrovex.situations.SituationsCommon;
import com.zenrovex.situations.SituationsService;

import org.json.JSONObject;

public class SituationsActivity {

    public static class ActivityService extends IntentService {
        public ActivityService() {
            super("ActivityService");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // An intent without a recognition result is dropped. putExtras copies the result so
            // extractResult works on the rebroadcast.
            if (ActivityRecognitionResult.hasResult(intent)) {
                Intent activityIntent = new Intent(ACTION);
                activityIntent.putExtras(intent);
                // Only receivers holding PERMISSION get this broadcast, and the receiver below
                // requires senders to hold it too.
                sendBroadcast(activityIntent, PERMISSION);
            }
        }
    }

    public SituationsActivity() {
        /* Take reference to the context */
        mContext = SituationsCommon.context();

        /* Create service pending intent */
        Intent intent = new Intent(mContext, ActivityService.class);

        // Distinct request codes give the service and any other context separate PendingIntents
        // instead of one updated in place. FLAG_MUTABLE lets the result be filled in when the
        // intent fires.
        int requestCode = mContext instanceof SituationsService ? 3 : 4;
        mPendingIntent = PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public void register() {
        // A second register call does nothing while the client is set.
        if (mActivityRecognitionClient == null) {
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION), PERMISSION, null);
            mActivityRecognitionClient = ActivityRecognition.getClient(mContext);
            mActivityRecognitionClient.requestActivityUpdates(mInterval, mPendingIntent);
        }
    }

    public void unregister() {
        // Updates are stopped before the receiver is removed, and a second unregister call does
        // nothing.
        if (mActivityRecognitionClient != null) {
            mActivityRecognitionClient.removeActivityUpdates(mPendingIntent);
            mActivityRecognitionClient = null;
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * The interval is in milliseconds, so the default 30000 is 30 s. While registered, updates are
     * requested again with the same PendingIntent; otherwise the value is used at the next
     * register.
     */
    public void setInterval(int interval) {
        mInterval = interval;

        if (mActivityRecognitionClient != null) {
            mActivityRecognitionClient.requestActivityUpdates(mInterval, mPendingIntent);
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            if (result != null) {
                try {
                    JSONObject probabilities = new JSONObject();
                    for (DetectedActivity activity : result.getProbableActivities()) {
                        // Keys are activity type numbers as strings, for example {"3":80,"7":20},
                        // so a repeated type keeps its last confidence.
                        probabilities.put(Integer.toString(activity.getType()), activity.getConfidence());
                    }

                    activityChanged(probabilities.toString());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    };

    private native void activityChanged(String probabilities);

    private Context mContext = null;
    private ActivityRecognitionClient mActivityRecognitionClient = null;
    private int mInterval = 30000;
    private PendingIntent mPendingIntent = null;

    public static final String ACTION = "com.zenrovex.situations.action.ACTIVITY";
    public static final String PERMISSION = "com.zenrovex.situations.permission.ACTIVITY";
}
