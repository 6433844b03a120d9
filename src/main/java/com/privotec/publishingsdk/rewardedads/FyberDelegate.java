/*
 * Receives Fyber request callbacks and the offer activity's result. It keeps the single loaded
 * offer Intent, and whether that Intent is present is the readiness state. An available ad stores
 * the Intent and reports ready. The not-available and error callbacks clear it, report not ready
 * and schedule a retry in 30000 ms. When the offer activity returns, it reports the reward
 * decision and the close, then asks the bridge for a new ad at once.
 */
package com.privotec.publishingsdk.rewardedads;

import android.content.Intent;
import android.util.Log;

import com.fyber.ads.AdFormat;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.AppLifeCycleMgr;
import com.privotec.publishingsdk.core.ServiceManager;

public class FyberDelegate extends ProvidersDelegate implements RequestCallback
{
    private static final String      TAG = FyberDelegate.class.getSimpleName();
    private static final int RESULT_OK = -1;
    private        Intent            mIntent;
    private        int               mRequestCode;
    private        FyberBridge mFyberBridge;

    public FyberDelegate(AdsProviderDelegate adsProviderDelegate, int requestCode, FyberBridge fyberBridge)
    {
        assert(adsProviderDelegate != null);
        mRequestCode  = requestCode;
        mDelegate     = adsProviderDelegate;
        mFyberBridge  = fyberBridge;

        mEnabled = true;
        mDelegate.registerProvider("Fyber");

        AppLifeCycleMgr appLifeCycleMgr = ServiceManager.instance().getAppLifeCycleMgr();
        // Results whose request code differs from this delegate's code are not passed on and yield
        // false.
        appLifeCycleMgr.register(new AppLifeCycleDelegate() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                boolean ret = false;
                if (requestCode == FyberDelegate.this.mRequestCode) {
                    ret = FyberDelegate.this.onActivityResult(requestCode, resultCode, data);
                }
                return ret;
            }
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result still counts as a finished show: no reward, closed, Intent dropped, and an
        // immediate new request.
        if (data == null) {
            // Defensive code for handling unwanted null in data
            Log.e(TAG, "Fyber, onActivityResult called with null data !");
            mDelegate.adShouldNotReward("Fyber");
            mDelegate.adDidClose("Fyber");
            mIntent = null;
            mFyberBridge.requestAd(0);

        } else {
            String status = data.getStringExtra("ENGAGEMENT_STATUS");
            if (status != null) {
                // Engagement finished successfully, the user should be given the incentive
                if (status.compareTo("CLOSE_FINISHED") == 0) {
                    mDelegate.adShouldReward("Fyber");
                } else {
                    mDelegate.adShouldNotReward("Fyber");
                }
            } else {
                mDelegate.adShouldNotReward("Fyber");
            }

            mDelegate.adDidClose("Fyber");
            mDelegate.adIsNotReady("Fyber");
            mIntent = null;
            mFyberBridge.requestAd(0);
        }

        // Returns true for every result it receives, whatever the outcome.
        return true;
    }

    @Override
    public void onAdAvailable(Intent intent) {
        Log.d(TAG, "Fyber, ad is ready");
        mIntent = intent;
        mDelegate.adIsReady("Fyber");
    }

    @Override
    public void onAdNotAvailable(AdFormat adFormat) {
        Log.d(TAG, "Fyber, brand engage offers not available");
        mIntent = null;
        // Retries in 30000 ms through the bridge timer, whose in-progress flag drops duplicate
        // posts.
        mFyberBridge.requestAd(30000);
        mDelegate.adIsNotReady("Fyber");
    }

    @Override
    public void onRequestError(RequestError requestError) {
        Log.d(TAG, "Fyber, failed to get add, error: " + requestError.toString());
        mIntent = null;
        mFyberBridge.requestAd(30000);
        mDelegate.adIsNotReady("Fyber");
    }

    public boolean isReady() {
        return mIntent != null;
    }

    /**
     * Consumes the Intent: a second call returns null until onAdAvailable stores a new one.
     */
    public Intent getIntent() {
        Intent intent = mIntent;
        mIntent = null;
        return intent;
    }
}
