/*
 * Stand-in for Google Play services' DetectedActivity: an activity type and its confidence.
 */
package com.google.android.gms.location;

public class DetectedActivity {
    private final int mType;
    private final int mConfidence;

    public DetectedActivity(int activityType, int confidence) {
        mType = activityType;
        mConfidence = confidence;
    }

    public int getType() {
        return mType;
    }

    public int getConfidence() {
        return mConfidence;
    }
}
