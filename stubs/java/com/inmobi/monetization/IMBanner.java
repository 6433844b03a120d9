// Stand-in for the InMobi 4 SDK IMBanner: a plain View; no ad network here, a load answers with a fill,
// or, as the SDK does without a network, with a network error.
package com.inmobi.monetization;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.inmobi.commons.AnimationType;

import java.util.Map;

/**
 * A load answers once, by whether the device is online; the refresh interval, animation and
 * request parameters are stored but change nothing, unlike the SDK, which reloads banners on that
 * interval.
 */
public class IMBanner extends View {
    private final String mSiteId;
    private final int mAdSize;
    private int mRefreshInterval;
    private AnimationType mAnimationType;
    private Map<String, String> mRequestParams;
    private IMBannerListener mListener;

    public IMBanner(Activity activity, String siteId, int adSize) {
        super(activity);
        mSiteId = siteId;
        mAdSize = adSize;
    }

    public void setRefreshInterval(int seconds) {
        mRefreshInterval = seconds;
    }

    public void setAnimationType(AnimationType animationType) {
        mAnimationType = animationType;
    }

    public void setRequestParams(Map<String, String> params) {
        mRequestParams = params;
    }

    public void setIMBannerListener(IMBannerListener listener) {
        mListener = listener;
    }

    public void loadBanner() {
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mListener != null && online) {
                    mListener.onBannerRequestSucceeded(IMBanner.this);
                } else if (mListener != null) {
                    mListener.onBannerRequestFailed(IMBanner.this, IMErrorCode.NETWORK_ERROR);
                }
            }
        });
    }

    public void destroy() {
        mListener = null;
    }
}
