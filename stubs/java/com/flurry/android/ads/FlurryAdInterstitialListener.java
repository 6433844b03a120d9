// Stand-in for the Flurry ads SDK FlurryAdInterstitialListener: how a FlurryAdInterstitial reports back.
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener {
    void onFetched(FlurryAdInterstitial interstitial);

    void onRendered(FlurryAdInterstitial interstitial);

    void onDisplay(FlurryAdInterstitial interstitial);

    void onClose(FlurryAdInterstitial interstitial);

    void onAppExit(FlurryAdInterstitial interstitial);

    void onClicked(FlurryAdInterstitial interstitial);

    void onVideoCompleted(FlurryAdInterstitial interstitial);

    void onError(FlurryAdInterstitial interstitial, FlurryAdErrorType errorType, int errorCode);
}
