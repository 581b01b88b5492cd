/*
 * Stand-in for Google Maps' Projection: Web Mercator from the camera's target and zoom, the map
 * view's size and the map's padding. The world is 256 dp wide at zoom 0, and the camera target
 * sits at the centre of the padded view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double mWorldSize;
    private final double mOriginX;
    private final double mOriginY;

    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        mWorldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
        double centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        double centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        double sinLat = Math.sin(Math.toRadians(camera.target.latitude));
        double targetX = (camera.target.longitude + 180.0) / 360.0 * mWorldSize;
        double targetY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * mWorldSize;
        mOriginX = targetX - centreX;
        mOriginY = targetY - centreY;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (mOriginX + point.x) / mWorldSize;
        double y = (mOriginY + point.y) / mWorldSize;
        double longitude = x * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, longitude);
    }
}
