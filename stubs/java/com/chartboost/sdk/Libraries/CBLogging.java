// Stand-in for the Chartboost SDK CBLogging: the logging levels (only ALL is used).
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    private CBLogging() {
    }

    public enum Level {
        ALL
    }
}
