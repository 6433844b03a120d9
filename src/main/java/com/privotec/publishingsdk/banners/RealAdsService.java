/*
 * Wraps an ad view supplied through AdsProviders and places it in the banner container. initialize
 * must run before initBannerAds, because it builds the provider from the class name, key and
 * orientation. initBannerAds then creates the ad view with a callback delegate and sizes it from
 * the provider's dp dimensions. loadAd and requestNewAd ask the provider for an ad, and the
 * callbacks tell the BannersInternalDelegate once per request whether it arrived.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class RealAdsService extends AdsService {

    private View mAdView;
    /**
     * Ensures only the first requestCompleted or requestFailed of a request reaches the delegate;
     * requestNewAd clears it, but loadAd does not.
     */
    private boolean mResponseSent;
    private String mOrientation;
    private String mClassName;
    public AdsProviders mAdsProviders;
    public RealAdsService(boolean[] connectivity, String adKey, String className, String tag, String orientation) {
        mAdReady = false;
        mAdkey = adKey;
        mResponseSent = false;
        // The array itself is stored, so later changes to its first element by the caller are seen
        // by loadAd.
        mConnectivity = connectivity;
        mOrientation = orientation;
        mClassName = className;
        TAG = tag;
        Log.d(TAG, "adKey: " + mAdkey);
    }

    @Override
    public void hide() {
        // Does nothing before initBannerAds has created the ad view. Otherwise it disables and
        // detaches the view, and removes the blocking strip when it shares the container.
        if (mAdView != null) {
            mAdView.setEnabled(false);
            if (mAdContainerLayout != null) {
                mAdContainerLayout.removeView(mAdView);
                if (mBlockingView.getParent() == mAdContainerLayout) {
                    mAdContainerLayout.removeView(mBlockingView);
                }
            }
        }
    }

    @Override
    protected void initBannerAds() {
        super.initBannerAds();

        Activity activity = mAppInfo.getActivity();
        mAdsProviders.setAdKey(mAdkey);
        // Each call replaces mAdView with a new provider view; mAdReady follows every callback,
        // while the delegate hears only the first of each request.
        mAdView = mAdsProviders.createAdView(new AdsProvidersDelegate() {
            @Override
            public void bannerTapped() {
                logAnalytics("Ad Click");
            }

            @Override
            public void requestCompleted() {

                Log.v(TAG, "banners: onBannerReady");
                logAnalytics("Ad Received");
                mAdReady = true;
                if (!mResponseSent) {
                    mResponseSent = true;
                    mDelegate.onBannerReady(RealAdsService.this);
                }
            }

            @Override
            public void requestFailed() {
                Log.v(TAG, "banners: onBannerFailed");
                mAdReady = false;
                if (!mResponseSent) {
                    mResponseSent = true;
                    mDelegate.onBannerFailed(RealAdsService.this);
                }
            }
        });

        // dp sizes become pixels through the display density: a 320 by 50 dp ad at density 2 gives
        // a 640 by 100 pixel view, pinned to the top and centred horizontally.
        int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getWidth(), activity.getResources().getDisplayMetrics());
        int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mAdsProviders.getHeight(), activity.getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mAdView.setLayoutParams(adParams);
    }

    @Override
    public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo info, BlockingView blockingView, ViewGroup adContainerLayout)
    {
        super.initialize(delegate, config, info, blockingView, adContainerLayout);
        mAdsProviders = createAdsProvider(mClassName, info.getActivity(), mAdkey, mOrientation);
    }

    @Override
    public boolean loadAd() {
        boolean retVal = true;
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
        // No request is made before initBannerAds has created the view, or while the connectivity
        // flag is false; both cases return false.
        if (mAdView != null && mConnectivity[0]) {
            mAdsProviders.requestAd();
            mAdView.setEnabled(true);
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");
        } else {
            Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (not initialized)");
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void reloadConfiguration() {
        // initBannerAds creates and configures views, so it runs on the UI thread.
        mAppInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initBannerAds();
            }
        });
    }

    @Override
    public void requestNewAd() {
        mResponseSent = false;
        // Clearing mResponseSent first lets the callbacks of this new request reach the delegate
        // again.
        mAdsProviders.requestAd();
        logAnalytics("Ad Request");
    }

    @Override
    public boolean show() {
        boolean retVal;
        retVal = adAdViewToLayout(mAdView, mAdsProviders.getWidth(), mAdsProviders.getHeight());
        Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + retVal);
        return retVal;
    }
}
