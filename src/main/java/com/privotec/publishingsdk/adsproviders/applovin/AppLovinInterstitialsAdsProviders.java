/*
 * Wraps AppLovin interstitials behind the location-delegate interface. cacheAd starts loading an
 * interstitial-size ad, keeps it in mCachedAd and reports loaded or failed to the delegate. show
 * builds a dialog, attaches display, hide and click listeners, and renders the cached ad.
 * mAdWasClicked is cleared on display and set on click, so on close the delegate gets this
 * provider only if the ad was clicked, and null otherwise. show renders whatever mCachedAd holds,
 * so a successful cacheAd must come first.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class AppLovinInterstitialsAdsProviders implements InterstitialsAdsProviders
{
    private static final String TAG = AppLovinInterstitialsAdsProviders.class.getSimpleName();

    private AppLovinSdk mSdk;
    private Activity mActivity;
    private LocationInternalDelegate mDelegate;
    /**
     * Written by the click and display callbacks and read when the ad is hidden.
     */
    private boolean mAdWasClicked;

    /**
     * Set only by a successful load in cacheAd.
     */
    private AppLovinAd mCachedAd;

    private AppLovinInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate)
    {
        Log.v(TAG, "interstitial create AppLovinInterstitialsAdsProviders");
        mDelegate = delegate;

        mActivity = activity;
        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        settings.setBannerAdRefreshSeconds(0);

        mSdk = AppLovinSdk.getInstance(adKey, settings, activity);
    }

    @Override
    public boolean cacheAd()
    {
        // The load runs asynchronously, so cacheAd returns true as soon as it starts and the
        // outcome comes later through the delegate.
        mSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener()
        {
            @Override
            public void adReceived(AppLovinAd appLovinAd)
            {
                Log.v(TAG, "interstitial complete");
                mCachedAd = appLovinAd;
                mDelegate.onLocationLoaded(null, AppLovinInterstitialsAdsProviders.this);
            }

            @Override
            public void failedToReceiveAd(int errorCode)
            {
                Log.v(TAG, "interstitial failed: " + errorCode);
                // The SDK's error code is only logged; the delegate always receives the same core
                // base error.
                mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AppLovinInterstitialsAdsProviders.this);
            }
        });

        return true;
    }

    @Override
    public void show()
    {
        // A new dialog is created on every show call.
        AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(mSdk, mActivity);

        dialog.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                Log.v(TAG, "interstitial adClicked");
                mAdWasClicked = true;
                mDelegate.onClosed(null, AppLovinInterstitialsAdsProviders.this);
            }
        });

        dialog.setAdDisplayListener(new AppLovinAdDisplayListener()
        {
            @Override
            public void adDisplayed(AppLovinAd ad)
            {
                Log.v(TAG, "interstitial adDisplayed");
                // Cleared on display so a click from an earlier showing can't affect this close.
                mAdWasClicked = false;
                mDelegate.onShown(null, AppLovinInterstitialsAdsProviders.this);
            }

            @Override
            public void adHidden(AppLovinAd ad)
            {
                Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
                // Example: display, click, then hide passes this provider as the second argument;
                // display then hide with no click passes null.
                mDelegate.onClosed(null, mAdWasClicked ? AppLovinInterstitialsAdsProviders.this : null);
            }
        });

        // This listener, attached after the one above, marks the ad as clicked for the hide
        // callback and reports the click through onClicked.
        dialog.setAdClickListener(new AppLovinAdClickListener()
        {
            @Override
            public void adClicked(AppLovinAd ad)
            {
                mAdWasClicked = true;
                mDelegate.onClicked(null, AppLovinInterstitialsAdsProviders.this);
            }
        });

        dialog.showAndRender(mCachedAd);
    }

    /**
     * Does nothing for this provider.
     */
    @Override
    public void stopAds()
    {
    }

    @Override
    public String getName()
    {
        return "Applovin";
    }

}
