// Stand-in for the AppLovin 6 SDK AppLovinInterstitialAd: makes the interstitial dialog.
package com.applovin.adview;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    private AppLovinInterstitialAd() {
    }

    /**
     * The sdk and activity are ignored here.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Activity activity) {
        return new AppLovinInterstitialAdDialog();
    }
}
