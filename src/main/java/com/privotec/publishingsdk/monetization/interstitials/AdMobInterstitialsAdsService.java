/*
 * Wraps one Google Mobile Ads interstitial unit for the mediation layer. The interstitial object
 * is built on the UI thread, and cacheAd starts a load only when no loaded ad is waiting. The
 * listener turns library events into calls on the LocationInternalDelegate, always with a null
 * location and with this service as the source, except that a close passes null unless the ad led
 * out of the app. mAdReady tracks whether a loaded ad is waiting, and stopAds detaches the
 * listener and drops the object, after which cacheAd returns false.
 */
package com.privotec.publishingsdk.monetization.interstitials;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class AdMobInterstitialsAdsService extends InterstitialsAdsService implements InterstitialsAdsProviders {

    private InterstitialAd mInterstitial;
    /**
     * mAdReady is true only between a load success and the next close or load failure;
     * mAdWasClicked is cleared when an ad opens and set when it leaves the app.
     */
    private boolean mAdWasClicked, mAdReady;
    public AdMobInterstitialsAdsService(PublishingSDKAppInfo appInfo, boolean[] connectivity, ConfigurationFetcherHelper configurationFetcher, String adKey, String name, LocationInternalDelegate delegate) {
        super (appInfo, connectivity, configurationFetcher, adKey, name, delegate);
        Log.v(TAG, "interstitial create AdMobInterstitialsAdsService: " + adKey);
        mAdReady = false;
        // initializeAd only posts work, so mInterstitial stays null until the UI thread runs it,
        // and a cacheAd call before that returns false.
        initializeAd();
    }

    private AdRequest createAdRequest(){
        AdRequest.Builder builder = new AdRequest.Builder();
        // The flag comes from the "adsForChildDirectedTreatment" setting, with true passed as the
        // fallback value, and it is set explicitly in both branches.
        if (mConfigurationFetcher.getBool("adsForChildDirectedTreatment", true)){
            Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - true");
            builder.tagForChildDirectedTreatment(true);
        }
        else{
            Log.v(TAG, "AdMobInterstitialsAdsService createAdRequest tagForChildDirectedTreatment - false");
            builder.tagForChildDirectedTreatment(false);
        }

        return builder.build();
    }

    private void initializeAd()
    {
        // The interstitial object is always created and configured on the UI thread.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initializeAdOnUiThread();
            }
        });
    }

    private void initializeAdOnUiThread(){
        if (mInterstitial != null)
        {
            // Detaching the old listener keeps a replaced instance from firing callbacks into this
            // service.
            mInterstitial.setAdListener(null);
        }
        mInterstitial = new InterstitialAd(mAppInfo.getActivity());
        mInterstitial.setAdUnitId(mAdKey);
        mInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Log.v(TAG, "interstitial onAdClosed");
                mAdReady = false;
                Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
                // The service is passed as the source only when the ad led out of the app during
                // this showing; otherwise null is passed.
                mDelegate.onClosed(null, mAdWasClicked ? AdMobInterstitialsAdsService.this : null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v(TAG, "interstitial onAdFailedToLoad with error: " + errorCode);
                mAdReady = false;
                mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, AdMobInterstitialsAdsService.this);
            }

            @Override
            public void onAdLeftApplication() {
                Log.v(TAG, "interstitial onAdLeftApplication");
                mDelegate.onClicked(null, AdMobInterstitialsAdsService.this);
                mAdWasClicked = true;
            }

            @Override
            public void onAdLoaded() {
                Log.v(TAG, "interstitial onAdLoaded");
                mAdReady = true;
                mDelegate.onLocationLoaded(null, AdMobInterstitialsAdsService.this);
            }

            @Override
            public void onAdOpened() {
                Log.v(TAG, "interstitial onAdOpened");
                mDelegate.onShown(null, AdMobInterstitialsAdsService.this);
                // Cleared on open so that a click from an earlier showing does not carry over to
                // this showing's close.
                mAdWasClicked = false;
            }
        });

    }

    @Override
    public boolean cacheAd() {
        Log.v(TAG, "interstitial cacheAd");
        if (mInterstitial == null)
        {
            return false;
        }
        // A load is started only when no loaded ad is waiting; when one is waiting the method
        // still returns true, so true means an ad is either loading or ready.
        if (!mAdReady){
            Log.v(TAG, "interstitial createAdRequest");
            AdRequest adRequest = createAdRequest();
            mInterstitial.loadAd(adRequest);
        }
        return true;
    }

    @Override
    public void show() {
        mInterstitial.show();
    }

    @Override
    public void stopAds() {
        // Clearing happens on the UI thread, the same thread that creates the object.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mInterstitial != null){
                    mInterstitial.setAdListener(null);
                    mInterstitial = null;
                }
            }
        });
    }
}
