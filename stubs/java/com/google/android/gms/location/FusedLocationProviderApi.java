/*
 * Stand-in for Google Play services' fused location provider: it hands each request on to
 * android.location.LocationManager, high accuracy to the GPS provider and any other priority to
 * the network provider, and delivers the fixes on the main looper.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<>();

    FusedLocationProviderApi() {}

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        mListeners.put(listener, forward);
        locationManager(client).requestLocationUpdates(provider, request.getInterval(), 0, forward, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = mListeners.remove(listener);
        if (forward != null) {
            locationManager(client).removeUpdates(forward);
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
