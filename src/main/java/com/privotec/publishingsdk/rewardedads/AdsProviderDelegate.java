/*
 * Keeps a map from provider name to that provider's last ready report, plus a connectivity flag.
 * updateReadiness derives one readiness answer from both and tells the RewardedAdsDelegate only
 * when that answer changes. Show and close events pass straight through while it tracks whether an
 * ad is playing. On close it shows the banners again if a caller marked them as shown earlier.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsDelegate;

import java.util.HashMap;
import java.util.Map;

// Hears every provider and tells the game once: an ad is ready while any provider has one (and the device is online).
public class AdsProviderDelegate {
    private static final String TAG = AdsProviderDelegate.class.getSimpleName();

    private RewardedAdsDelegate mDelegate;
    private boolean mConnectivity;
    /**
     * Provider names are keys, so registering or reporting the same name twice overwrites the
     * entry rather than adding one.
     */
    private Map<String, Boolean> mProvidersReady = new HashMap<>();
    private boolean mIsReady = false;
    private boolean mIsAdPlaying = false;
    private boolean mBannersWasShown = false;

    public AdsProviderDelegate(RewardedAdsDelegate delegate, boolean connectivity) {
        mDelegate = delegate;
        mConnectivity = connectivity;
    }

    public void registerProvider(String providerName) {
        // Does not recompute readiness, so re-registering a provider that was ready drops it to
        // false without telling the game until the next report.
        mProvidersReady.put(providerName, false);
    }

    public void adIsReady(String providerName) {
        mProvidersReady.put(providerName, true);
        updateReadiness();
    }

    public void adIsNotReady(String providerName) {
        mProvidersReady.put(providerName, false);
        updateReadiness();
    }

    public void adWillShow(String providerName) {
        Log.d(TAG, "adWillShow " + providerName);
        mIsAdPlaying = true;
        mDelegate.adWillShow();
    }

    public void adDidClose(String providerName) {
        Log.d(TAG, "adDidClose " + providerName);
        mIsAdPlaying = false;
        mDelegate.adDidClose();

        // Restore the banner if it was hidden when the ad was shown.
        if (mBannersWasShown && (ServiceManager.instance() != null) && (ServiceManager.instance().getBanners() != null)) {
            // Cleared before the show call, so the banners are restored only once per ad.
            mBannersWasShown = false;
            ServiceManager.instance().getBanners().show();
        }
    }

    public void adShouldReward(String providerName) {
        mDelegate.adShouldReward();
    }

    public void adShouldNotReward(String providerName) {
        mDelegate.adShouldNotReward();
    }

    public boolean isAdPlaying() {
        return mIsAdPlaying;
    }

    public void updateConnectivityStatus(boolean connectivity) {
        mConnectivity = connectivity;
        updateReadiness();
    }

    public void updateBannersWasShownStatus(boolean bannersWasShown) {
        mBannersWasShown = bannersWasShown;
    }

    private void updateReadiness() {
        // Example: offline with two providers ready gives false; coming online flips it to true
        // and sends adIsReady once; a third provider turning ready then sends nothing.
        boolean isReady = mConnectivity && mProvidersReady.containsValue(true);
        if (isReady != mIsReady) {
            mIsReady = isReady;
            Log.d(TAG, "ad is " + (isReady ? "ready" : "not ready"));
            if (isReady) {
                mDelegate.adIsReady();
            } else {
                mDelegate.adIsNotReady();
            }
        }
    }
}
