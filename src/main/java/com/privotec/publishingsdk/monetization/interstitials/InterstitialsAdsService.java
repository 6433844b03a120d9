/*
 * Abstract base for one interstitial ad provider in the mediation list: it stores the app info,
 * connectivity array, configuration helper, ad key, provider name and delegate that subclasses
 * use, and declares the cache, show and stop operations that InterstitialsImpl calls on each
 * provider.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;

public abstract class InterstitialsAdsService {
    protected final PublishingSDKAppInfo mAppInfo;
    protected final LocationInternalDelegate mDelegate;
    protected final String mAdKey;
    protected boolean[] mConnectivity;
    /**
     * Starts false; InterstitialsImpl reads it after a configuration fetch to pick a service that
     * is already cached.
     */
    protected Boolean mCached;
    /**
     * Holds the provider name passed in, used as the log tag and returned by getName for reuse
     * matching and analytics.
     */
    protected final String TAG;
    protected final ConfigurationFetcherHelper mConfigurationFetcher;

    public InterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String name, LocationInternalDelegate delegate) {
        TAG = name;
        mAdKey = adKey;
        mAppInfo = appInfo;
        mDelegate = delegate;
        mConnectivity = connectivity;
        mConfigurationFetcher = configurationFetcher;
        mCached = false;
    }
    public String getAdKey() {
        return mAdKey;
    }
    public String getName(){
        return TAG;
    }

    public abstract boolean cacheAd();
    public abstract void show();
    public abstract void stopAds();
}
