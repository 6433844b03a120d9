// Stand-in for the StartApp 2 SDK StartAppSDK: no ad network here; init has nothing to set up.
package com.startapp.android.publish;

import android.app.Activity;

public final class StartAppSDK {
    private StartAppSDK() {
    }

    public static void init(Activity activity, String developerId, String appId, boolean returnAds) {
    }
}
