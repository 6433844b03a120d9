/*
 * Answers every readiness and show query with false and leaves the lifecycle hooks empty; init
 * only logs and clears mEnabled, and it does not store the delegate it is given.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

// No AdColony SDK is part of the build: the bridge stays disabled and never has an ad ready.
public class AdColonyBridge extends AdsProviderBridgeImpl {
    private static final String TAG = AdColonyBridge.class.getSimpleName();

    @Override
    public String getName() {
        return "AdColony";
    }

    @Override
    public void init(AdsProviderDelegate adsProviderDelegate, ConfigurationFetcherHelper configurationFetcherHelper, Activity activity) {
        Log.d(TAG, "the AdColony SDK is not in the build, AdColony stays disabled");
        // Because init never sets mProviderDelegate, a later update changes only mEnabled and
        // notifies nobody, while internalIsAdReady stays false either way.
        mEnabled = false;
    }

    @Override
    public boolean internalIsAdReady() {
        return false;
    }

    @Override
    public boolean isAdReady() {
        return false;
    }

    @Override
    public boolean showAd() {
        return false;
    }

    @Override
    public void onPaused() {
    }

    @Override
    public void onResume(AppLifeCycleResumeState state) {
    }
}
