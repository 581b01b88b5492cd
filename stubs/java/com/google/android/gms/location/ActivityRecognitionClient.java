/*
 * Stand-in for Google Play services' activity recognition client. Recognising activities takes the
 * device's sensors and Play services' models, which the host lacks, so requests are taken and
 * nothing is delivered by the client itself; a result reaches the app only as an intent that
 * carries an ActivityRecognitionResult, as the PendingIntent would deliver it.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

public class ActivityRecognitionClient {
    ActivityRecognitionClient() {}

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
    }
}
