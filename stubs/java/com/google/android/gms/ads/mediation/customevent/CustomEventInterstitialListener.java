// Stand-in for the Google Mobile Ads SDK (play-services-ads) CustomEventInterstitialListener: how an interstitial adaptor reports back.
package com.google.android.gms.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdClosed();

    void onAdClicked();

    void onAdLeftApplication();
}
