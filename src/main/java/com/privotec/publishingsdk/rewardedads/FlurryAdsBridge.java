/*
 * Wraps one Flurry interstitial as a rewarded-video provider. init builds the interstitial from
 * the configured "flurryVideoSpace", routes its callbacks to a FlurryAdsDelegate, stores that
 * delegate as mProviderDelegate and starts the first fetch. Readiness and display both come from
 * the interstitial's isReady, gated by mEnabled. init clears mEnabled if any setup step throws.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.ads.FlurryAdInterstitial;
import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;

public class FlurryAdsBridge extends AdsProviderBridgeImpl
{
    private final static String TAG = FlurryAdsBridge.class.getSimpleName();

    private FlurryAdInterstitial flurryAdInterstitial;
    private FlurryAdsDelegate mFlurryAdsDelegate;

    @Override
    public void init(AdsProviderDelegate adsProviderDelegate,
                     ConfigurationFetcherHelper configurationFetcherHelper, Activity activity)
    {
        // Set before the try so that an exception at any step below can switch the bridge back
        // off.
        mEnabled = true;

        try
        {
            String flurryVideoSpace = configurationFetcherHelper.getString("flurryVideoSpace");
            flurryAdInterstitial = new FlurryAdInterstitial(activity, flurryVideoSpace);
            mFlurryAdsDelegate = new FlurryAdsDelegate(adsProviderDelegate);
            mProviderDelegate = mFlurryAdsDelegate;
            flurryAdInterstitial.setListener(mFlurryAdsDelegate);
            flurryAdInterstitial.fetchAd();
        }
        catch (Exception e)
        {
            Log.e(TAG, "FlurryAdsBridge failed initialization, Exception:  " + e.getMessage());
            mEnabled = false;
        }

    }

    @Override
    public String getName()
    {
        return "FlurryAds";
    }


    @Override
    public void onPaused()
    {

    }

    @Override
    public void onResume(AppLifeCycleResumeState state)
    {
        // mEnabled is tested first, so a failed init, which can leave the interstitial null, is
        // not dereferenced here. When no ad is loaded on resume, a new fetch starts.
        if (mEnabled && !flurryAdInterstitial.isReady())
        {
            flurryAdInterstitial.fetchAd();
        }
    }


    @Override
    public boolean internalIsAdReady()
    {
        return flurryAdInterstitial.isReady();
    }

    @Override
    public boolean isAdReady()
    {
        boolean isAdReady = false;
        if (mEnabled)
        {
            isAdReady = flurryAdInterstitial.isReady();
        }
        Log.d(TAG, "isAdReady returned " + (isAdReady ? "YES" : "NO"));
        return isAdReady;
    }

    @Override
    public boolean showAd()
    {
        boolean shown = false;
        // A disabled or empty bridge returns false. True means displayAd was called, not that the
        // ad appeared; the appearance is reported later through the delegate's onDisplay.
        if (isAdReady())
        {
            Log.d(TAG, "showAd.");
            flurryAdInterstitial.displayAd();
            shown = true;
        }
        return shown;
    }
}
