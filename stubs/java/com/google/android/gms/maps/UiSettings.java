/*
 * Stand-in for Google Maps' UiSettings; the stand-in map has no gestures to switch.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {}

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
