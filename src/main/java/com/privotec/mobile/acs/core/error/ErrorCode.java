/*
 * Writes debug messages to the Android log under the tag "Trace" through Trace.print.
 */
package com.privotec.mobile.acs.core.error;

import android.util.Log;

public class ErrorCode {

    public static class Trace {
        private static final String TAG = "Trace";

        public static void print(String message) {
            Log.d(TAG, message);
        }
    }
}
