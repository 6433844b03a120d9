/*
 * Provides a fixed-size AppLovin banner inside a container view. The constructor gets an SDK
 * instance for the ad key, with verbose logging on and banner refresh seconds set to 0.
 * createAdView stores the delegate, builds a full-size RelativeLayout and creates an
 * AppLovinAdView on the UI thread; a background caller is blocked until that view exists. It then
 * picks a width and height from the screen's banner size class. requestAd rebuilds the view, adds
 * it to the container and loads a banner, so createAdView must come first.
 */
package com.privotec.publishingsdk.adsproviders.applovin;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class AppLovinAdsProviders implements AdsProviders
{
    private Activity mActivity;
    private AppLovinSdk mAppLovinSdk;

    private RelativeLayout mRelativeLayout;
    private AppLovinAdView mAdView;
    private AdsProvidersDelegate mDelegate;
    private int mWidth;
    private int mHeight;
    private boolean mAdViewCreated;

    private String mOrientation;

    public AppLovinAdsProviders(Activity activity, String adKey, String orientation)
    {
        mActivity = activity;
        mOrientation = orientation;

        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        settings.setVerboseLogging(true);
        settings.setBannerAdRefreshSeconds(0);

        mAppLovinSdk = AppLovinSdk.getInstance(adKey, settings, mActivity);
    }

    /**
     * The key is ignored here; it is fixed when the constructor fetches the SDK instance.
     */
    @Override
    public void setAdKey(String key)
    {
    }

    /**
     * Clears the container and replaces mAdView with a new banner view whose clicks go to
     * mDelegate, so mDelegate must already be set. The new view is not added to the container
     * here; requestAd adds it.
     */
    private void createAppLovinAdViewOnUiThread()
    {
        mRelativeLayout.removeAllViews();
        mAdView = new AppLovinAdView(mAppLovinSdk, AppLovinAdSize.BANNER, mActivity);

        mAdView.setAdClickListener(new AppLovinAdClickListener()
        {
            @Override
            public void adClicked(AppLovinAd appLovinAd)
            {
                mDelegate.bannerTapped();
            }
        });
    }


    @Override
    public View createAdView(final AdsProvidersDelegate delegate)
    {
        mDelegate = delegate;
        mRelativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mRelativeLayout.setLayoutParams(layoutParams);

        // The view is built directly when the caller is on the main looper's thread, and posted to
        // the UI thread otherwise.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            createAppLovinAdViewOnUiThread();
        }
        else
        {
            // Reset before posting, so the wait below ends only after this posted run has built
            // the view.
            mAdViewCreated = false;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createAppLovinAdViewOnUiThread();

                    // The flag is set and notify is called under the same monitor the caller waits
                    // on, so the notify cannot slip in between the caller's flag check and its
                    // wait().
                    synchronized (AppLovinAdsProviders.this)
                    {
                        mAdViewCreated = true;
                        AppLovinAdsProviders.this.notify();
                    }
                }
            });

            synchronized (this)
            {
                try
                {
                    // The loop rechecks the flag after each wake-up, so the flag is the real
                    // condition and a spurious wake-up is harmless.
                    while (!mAdViewCreated)
                    {
                        this.wait();
                    }
                }
                catch (InterruptedException e)
                {

                }
            }
        }

        // Example: BannerSizeMedium gives 480 x 60. Any size class other than Large or Medium
        // falls to 320 x 50.
        switch (Utils.calculateBannerSize(mActivity, mOrientation))
        {
            case BannerSizeLarge:
                mWidth = 720;
                mHeight = 90;
                break;
            case BannerSizeMedium:
                mWidth = 480;
                mHeight = 60;
                break;
            default:
                mWidth = 320;
                mHeight = 50;
                break;
        }

        return mRelativeLayout;
    }

    /**
     * Returns 0 until createAdView has run.
     */
    @Override
    public int getHeight()
    {
        return mHeight;
    }

    @Override
    public int getWidth()
    {
        return mWidth;
    }

    @Override
    public void requestAd()
    {
        // Each request starts from an emptied container and a fresh ad view, so repeated calls
        // don't stack views.
        createAppLovinAdViewOnUiThread();

        mRelativeLayout.addView(mAdView);

        // The banner is loaded through the SDK's ad service, not the view, and the received ad is
        // then handed to the view to render.
        mAppLovinSdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, new AppLovinAdLoadListener()
        {
            @Override
            public void adReceived(AppLovinAd appLovinAd)
            {
                mAdView.renderAd(appLovinAd);
                mDelegate.requestCompleted();
            }

            @Override
            public void failedToReceiveAd(int errorCode)
            {
                // The integer error code is not passed on; the delegate only gets requestFailed.
                mDelegate.requestFailed();
            }
        });
    }
}
