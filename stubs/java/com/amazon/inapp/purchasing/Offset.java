// Stand-in for Amazon In-App Purchasing v1 Offset: where the next purchase updates start (a position in the
// account's history kept by PurchasingManager).
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset("0");

    private final String mValue;

    private Offset(String value) {
        mValue = value;
    }

    public static Offset fromString(String value) {
        return new Offset(value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
