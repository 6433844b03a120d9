// Replacement for the Google Analytics v3 Log helper (com.google.analytics.tracking.android.Log), which no registry serves: hands on to android.util.Log.
package com.google.analytics.tracking.android;

public class Log {

    private static final String TAG = "GAV3";

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }
}
