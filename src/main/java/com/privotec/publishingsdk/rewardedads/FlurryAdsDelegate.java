/*
 * Turns Flurry interstitial callbacks into calls on the shared AdsProviderDelegate, each tagged
 * "FlurryAds", the name registered in the constructor. A successful fetch marks the provider ready
 * and display reports will-show. Video completion grants the reward. Close reports closed, marks
 * not ready and fetches the next ad. A fetch error marks not ready and retries about 30 seconds
 * later; other error types are ignored.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class FlurryAdsDelegate extends ProvidersDelegate implements FlurryAdInterstitialListener
{
    private static final String TAG = FlurryAdsDelegate.class.getSimpleName();

    public FlurryAdsDelegate(AdsProviderDelegate delegate)
    {
        assert (delegate != null);
        this.mDelegate = delegate;
        mEnabled = true;
        // The string registered here must match the one passed in every callback below, or the
        // shared delegate sees a provider it does not know.
        this.mDelegate.registerProvider("FlurryAds");
    }

    @Override
    public void onFetched(FlurryAdInterstitial currentFlurryAdInterstitial)
    {
        mDelegate.adIsReady("FlurryAds");
        Log.d(TAG, "Ad is ready.");
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial)
    {
    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial)
    {
        mDelegate.adWillShow("FlurryAds");
        Log.d(TAG, "ad will show.");
    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial)
    {
        mDelegate.adDidClose("FlurryAds");
        Log.d(TAG, "ad did close.");
        // Not-ready is reported after the close. The refetch on the same interstitial will reach
        // onFetched and mark it ready again.
        mDelegate.adIsNotReady("FlurryAds");
        flurryAdInterstitial.fetchAd();
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial)
    {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial)
    {

    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial)
    {
        // The reward depends only on video completion, so closing early produces adDidClose with
        // no adShouldReward.
        mDelegate.adShouldReward("FlurryAds");
        Log.d(TAG, "Ad should reward.");
    }

    @Override
    public void onError(final FlurryAdInterstitial currentFlurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode)
    {
        if (flurryAdErrorType == FlurryAdErrorType.FETCH)
        {
            mDelegate.adIsNotReady("FlurryAds");

            Log.d(TAG, "Ad is not ready. Will try to fetch ad in again in (about) 30 seconds.");
            // Each fetch error creates its own single-thread scheduler, which runs just one
            // delayed fetch.
            final ScheduledExecutorService worker =  Executors.newScheduledThreadPool(1);

            Runnable task = new Runnable()
            {
                public void run()
                {
                    currentFlurryAdInterstitial.fetchAd();
                }
            };

            // The retry fetch runs on the scheduler's thread, not on the UI thread.
            worker.schedule(task, 30, TimeUnit.SECONDS);
            // the scheduled fetch still runs; then the worker's thread ends
            worker.shutdown();

        }
    }
}
