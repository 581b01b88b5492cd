/*
 * Stand-in for Google Play services' availability check. These stand-ins are the services here,
 * so they are available wherever Android has a location service to hand fixes on from.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    private static final int SERVICE_MISSING = 1;

    public static int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null ? ConnectionResult.SUCCESS : SERVICE_MISSING;
    }
}
