// Stand-in for the Fyber 8 SDK AdFormat: the kind of ad a request was for.
package com.fyber.ads;

public enum AdFormat {
    REWARDED_VIDEO
}
