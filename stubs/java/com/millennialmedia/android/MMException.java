// Stand-in for the Millennial Media 5 SDK MMException: a failure with a code (the stand-in never fails a request).
package com.millennialmedia.android;

public class MMException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mCode;

    public MMException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
