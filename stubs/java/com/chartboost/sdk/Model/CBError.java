// Stand-in for the Chartboost SDK CBError: only the CBImpressionError type is used (the stand-in never fails a load).
package com.chartboost.sdk.Model;

public final class CBError {
    private CBError() {
    }

    /**
     * This enum has no constants, unlike the SDK's, so no error can be passed.
     */
    public enum CBImpressionError {
    }
}
