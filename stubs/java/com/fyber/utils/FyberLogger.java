// Stand-in for the Fyber 8 SDK FyberLogger: logging on or off.
package com.fyber.utils;

public class FyberLogger {
    private static boolean mEnabled;

    public static void enableLogging(boolean enabled) {
        mEnabled = enabled;
    }
}
