// Stand-in for the InMobi 4 SDK entry point: no ad network here; initialize has nothing to set up, the version is a 4.x one.
package com.inmobi.commons;

import android.app.Activity;

public final class InMobi {
    private InMobi() {
    }

    public static void initialize(Activity activity, String siteId) {
    }

    public static String getVersion() {
        return "4.0.0";
    }
}
