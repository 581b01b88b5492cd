/*
 * Stand-in for Google Play services' Api token, named by LocationServices.API.
 */
package com.google.android.gms.common.api;

public final class Api {
}
