// Stand-in for the Unity Ads 1 SDK IUnityAdsListener: how UnityAds reports back.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onHide();

    void onShow();

    void onVideoStarted();

    void onVideoCompleted(String itemKey, boolean skipped);

    void onFetchCompleted();

    void onFetchFailed();
}
