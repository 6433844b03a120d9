// Stand-in for the Google Analytics v3 Tracker (com.google.analytics.tracking.android), which no registry serves: logs each hit, nothing is sent.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

    private static final String TAG = "GAV3";
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        android.util.Log.d(TAG, "tracker " + mTrackingId + " hit " + params + " (nothing sent)");
    }
}
