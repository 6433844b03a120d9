// Stand-in for the Millennial Media 5 SDK MMAd: the ad (banner view or interstitial) a RequestListener is told about.
package com.millennialmedia.android;

public interface MMAd {
}
