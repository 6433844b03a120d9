// Stand-in for Google Play services' ConnectionResult: why a GoogleApiClient did not connect. The stand-in's only
// failure, no network, has no screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int NETWORK_ERROR = 7;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean hasResolution() {
        return false;
    }

    // nothing to resolve: no screen is started
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
