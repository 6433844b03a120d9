// Stand-in for the AppLovin 6 SDK AppLovinSdkSettings: keeps the settings it is given.
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean mVerboseLogging;
    private long mBannerAdRefreshSeconds;

    public void setVerboseLogging(boolean verboseLogging) {
        mVerboseLogging = verboseLogging;
    }

    public void setBannerAdRefreshSeconds(long seconds) {
        mBannerAdRefreshSeconds = seconds;
    }
}
