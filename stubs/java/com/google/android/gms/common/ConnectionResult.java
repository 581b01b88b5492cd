/*
 * Stand-in for Google Play services' ConnectionResult (the served client needs the Play services
 * app, which the host lacks). Called members only.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
