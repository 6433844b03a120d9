/*
 * Provides InMobi banners inside a container view. The constructor stores the activity and
 * orientation and initializes the InMobi SDK through setAdKey. createAdView stores the delegate,
 * builds a full-size RelativeLayout and maps the screen's banner size class to an InMobi size
 * code. getWidth and getHeight turn that code back into pixels. requestAd builds a new banner with
 * that code and swaps it into the container only on success; it uses the container, delegate and
 * code, so createAdView must run first.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

import java.util.HashMap;
import java.util.Map;

public class InMobiAdsProviders implements AdsProviders
{
    private static final String TAG = InMobiAdsProviders.class.getSimpleName();

    private Activity mActivity;
    private String mOrientation;
    private RelativeLayout mRelativeLayout;
    private AdsProvidersDelegate mDelegate;
    // InMobi ad unit id: 11 = 728x90, 12 = 468x60, 15 = 320x50
    private int mAdSize;
    private String mAdKey;

    public InMobiAdsProviders(Activity activity, String adKey, String orientation)
    {
        mActivity = activity;
        mOrientation = orientation;
        // Going through setAdKey means every construction also initializes the SDK with the key.
        setAdKey(adKey);
    }

    @Override
    public void setAdKey(String key)
    {
        // Reinitializes the SDK on each key change; the next requestAd uses the new key.
        mAdKey = key;
        InMobi.initialize(mActivity, mAdKey);
    }

    @Override
    public View createAdView(final AdsProvidersDelegate delegate)
    {
        mDelegate = delegate;
        mRelativeLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        mRelativeLayout.setLayoutParams(layoutParams);

        // Example: a BannerSizeLarge screen stores code 11, which getWidth and getHeight report as
        // 728 x 90.
        switch (Utils.calculateBannerSize(mActivity, mOrientation))
        {
            case BannerSizeLarge:
                mAdSize = 11;
                break;
            case BannerSizeMedium:
                mAdSize = 12;
                break;
            default:
                mAdSize = 15;
                break;
        }

        return mRelativeLayout;
    }

    @Override
    public int getHeight()
    {
        int height;

        // Any code other than 11 or 12 reports 50, including 0 before createAdView has run.
        switch (mAdSize)
        {
            case 11:
                height = 90;
                break;
            case 12:
                height = 60;
                break;
            default:
                height = 50;
                break;
        }

        return height;
    }

    @Override
    public int getWidth()
    {
        int width;

        // Uses the same codes as getHeight; every other code, including 0, reports 320.
        switch (mAdSize)
        {
            case 11:
                width = 728;
                break;
            case 12:
                width = 468;
                break;
            default:
                width = 320;
                break;
        }

        return width;
    }

    @Override
    public void requestAd()
    {
        // A new banner object is made on each request, using the key and size code current at that
        // moment.
        final IMBanner banner = new IMBanner(mActivity, mAdKey, mAdSize);
        banner.setRefreshInterval(-1);

        banner.setAnimationType(AnimationType.ANIMATION_OFF);
        banner.setRefreshInterval(-1);

        // The same two fixed key/value parameters are attached to every banner request.
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("tp", "c_admob_ce");
        requestParams.put("tp-ver", "0.0.0");

        banner.setRequestParams(requestParams);

        banner.setIMBannerListener(new IMBannerListener()
        {
            @Override
            public void onBannerRequestSucceeded(IMBanner imBanner)
            {
                Log.d(TAG, "onBannerRequestSucceeded");
                Log.v(TAG, "banners: InMobiAdsService onBannerShown");
                // The container is cleared only on success, so a failed request leaves the
                // previous banner showing.
                mRelativeLayout.removeAllViews();
                mRelativeLayout.addView(imBanner);
                mDelegate.requestCompleted();
            }

            @Override
            public void onBannerRequestFailed(IMBanner imBanner, IMErrorCode imErrorCode)
            {
                Log.d(TAG, "onBannerRequestFailed");
                Log.v(TAG, "banners: InMobiAdsService onBannerFailed");
                // The IMErrorCode is only logged by name; the delegate just gets requestFailed.
                mDelegate.requestFailed();
            }

            @Override
            public void onShowBannerScreen(IMBanner imBanner)
            {
                Log.d(TAG, "onShowBannerScreen");
            }

            @Override
            public void onBannerInteraction(IMBanner imBanner, Map<String, String> map)
            {
                Log.d(TAG, "onBannerInteraction");
                // The delegate treats any banner interaction as a tap.
                mDelegate.bannerTapped();
            }

            @Override
            public void onDismissBannerScreen(IMBanner imBanner)
            {
                Log.d(TAG, "onDismissBannerScreen");
            }

            @Override
            public void onLeaveApplication(IMBanner imBanner)
            {
                Log.d(TAG, "onLeaveApplication");
            }
        });

        // Loading starts last, after the size, parameters and listener are all set.
        banner.loadBanner();
    }
}
