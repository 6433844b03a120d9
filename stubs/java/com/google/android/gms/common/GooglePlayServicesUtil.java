// Stand-in for Google Play services' GooglePlayServicesUtil: the name of a connection error code.
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.NETWORK_ERROR ? "NETWORK_ERROR" : "UNKNOWN_ERROR_CODE";
    }
}
