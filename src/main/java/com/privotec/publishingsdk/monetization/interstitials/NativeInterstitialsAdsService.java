/*
 * Builds its provider by reflection from a class name and forwards cacheAd, show and stopAds to
 * it. It hands itself to the provider as the LocationInternalDelegate, so the provider's callbacks
 * come back here. Each callback updates the base service's mCached (set by a load, cleared by a
 * failure or a shown ad) before passing the event on to mDelegate. When it does, this service
 * replaces the source argument the provider gave.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.app.Activity;
import android.util.Log;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.lang.reflect.Constructor;

// An interstitials ads service over a provider loaded by name (adsproviders.*.*InterstitialsAdsProviders),
// relaying the provider's events to its delegate with itself as the source.
public class NativeInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders, LocationInternalDelegate {

    // Null when the provider could not be created.
    InterstitialsAdsProviders mInterstitialsAdsProviders;

    /**
     * The provider class needs a constructor of exactly (Activity, String,
     * LocationInternalDelegate); setAccessible lets a non-public one be used too.
     */
    public NativeInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String providerClassName, String name, LocationInternalDelegate delegate) {
        super (appInfo, connectivity, configurationFetcher, adKey, name, delegate);
        try {
            Class<?> providerCls = ServiceManager.instance().loadAdProviderClass(providerClassName);
            Constructor<?> constructor = providerCls.getDeclaredConstructor(Activity.class, String.class, LocationInternalDelegate.class);
            constructor.setAccessible(true);
            mInterstitialsAdsProviders = (InterstitialsAdsProviders) constructor.newInstance(appInfo.getActivity(), adKey, this);
        } catch (Exception e) {
            // Catching Exception keeps construction going, so the service object still exists when
            // the provider could not be built.
            Log.e(TAG, "failed to create the interstitials provider " + providerClassName + ", exception: " + e);
        }
    }

    @Override
    public boolean cacheAd() {
        return mInterstitialsAdsProviders.cacheAd();
    }

    @Override
    public void show() {
        mInterstitialsAdsProviders.show();
    }

    @Override
    public void stopAds() {
        mInterstitialsAdsProviders.stopAds();
    }

    @Override
    public void onLocationLoaded(String location, Object source) {
        // The ad is marked cached before the delegate hears of the load, so the delegate already
        // sees the new state.
        mCached = true;
        mDelegate.onLocationLoaded(location, this);
    }

    @Override
    public void onLocationFailed(String location, PublishingSDKErrors error, Object source) {
        mCached = false;
        mDelegate.onLocationFailed(location, error, this);
    }

    @Override
    public void onShown(String location, Object source) {
        // A shown ad is used up, so the next show needs a new cache.
        mCached = false;
        mDelegate.onShown(location, this);
    }

    @Override
    public void onShowFailed(String location, Object source) {
        mDelegate.onShowFailed(location, this);
    }

    // The providers pass a source only when the ad was clicked.
    @Override
    public void onClosed(String location, Object source) {
        mDelegate.onClosed(location, source == null ? null : this);
    }

    @Override
    public void onClicked(String location, Object source) {
        mDelegate.onClicked(location, this);
    }
}
