// Stand-in for the AppLovin 6 SDK AppLovinSdk: no ad network here; it hands out an ad service that answers with fills.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdk {
    private final AppLovinAdService mAdService = new AppLovinAdService();

    private AppLovinSdk() {
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return new AppLovinSdk();
    }

    public AppLovinAdService getAdService() {
        return mAdService;
    }
}
