/*
 * Wraps InMobi interstitials behind the location-delegate interface. The constructor initializes
 * the InMobi SDK with the key. cacheAd creates a new IMInterstitial, attaches fixed request
 * parameters and a listener, and starts the load; the listener reports load, failure, show, click
 * and dismiss to the delegate. show displays the ad only when its SDK state is READY, and stopAds
 * sets the listener to null. show and stopAds both use mInterstitial, so cacheAd must run before
 * either. The click flag lets the dismiss callback pass this provider only after a click.
 */
package com.privotec.publishingsdk.adsproviders.inmobi;

import android.app.Activity;
import android.util.Log;

import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialsAdsProviders implements InterstitialsAdsProviders
{
    private static final String TAG = InMobiInterstitialsAdsProviders.class.getSimpleName();

    private Activity mActivity;
    private LocationInternalDelegate mDelegate;
    private IMInterstitial mInterstitial;
    private boolean mAdWasClicked;
    private String mAdKey;

    private InMobiInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate)
    {
        Log.v(TAG, "interstitial create InMobiInterstitialsAdsProviders: " + adKey);
        mDelegate = delegate;
        mActivity = activity;

        mAdKey = adKey;

        InMobi.initialize(activity, adKey);
    }

    @Override
    public boolean cacheAd()
    {
        Log.v(TAG, "interstitial cacheAd");

        // Each call replaces any earlier interstitial, along with its listener.
        mInterstitial = new IMInterstitial(mActivity, mAdKey);

        // The same two fixed key/value parameters sent with banner requests are attached here.
        HashMap<String, String> requestParams = new HashMap<String, String>();
        requestParams.put("tp", "c_admob_ce");
        requestParams.put("tp-ver", "0.0.0");

        mInterstitial.setRequestParams(requestParams);

        mInterstitial.setIMInterstitialListener(new IMInterstitialListener()
        {
            @Override
            public void onInterstitialInteraction(IMInterstitial imInterstitial, Map<String, String> map)
            {
                Log.v(TAG, "interstitial onInterstitialInteraction");
                // Set before the delegate call so the later dismiss callback sees the click.
                mAdWasClicked = true;
                mDelegate.onClicked(null, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onInterstitialLoaded(IMInterstitial imInterstitial)
            {
                Log.v(TAG, "interstitial complete");
                // Only the delegate is told; show decides readiness by reading the SDK state.
                mDelegate.onLocationLoaded(null, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onInterstitialFailed(IMInterstitial imInterstitial, IMErrorCode imErrorCode)
            {
                Log.v(TAG, "interstitial failed: " + imErrorCode);
                // The IMErrorCode is only logged; the delegate always receives the same core base
                // error.
                mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onShowInterstitialScreen(IMInterstitial imInterstitial)
            {
                Log.v(TAG, "interstitial onShowInterstitialScreen");
                // Cleared each time the screen shows, so earlier clicks don't carry over to this
                // dismiss.
                mAdWasClicked = false;
                mDelegate.onShown(null, InMobiInterstitialsAdsProviders.this);
            }

            @Override
            public void onDismissInterstitialScreen(IMInterstitial imInterstitial)
            {
                Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
                // Example: show, interaction, then dismiss passes this provider; show then dismiss
                // with no interaction passes null.
                mDelegate.onClosed(null, mAdWasClicked ? InMobiInterstitialsAdsProviders.this : null);
            }

            @Override
            public void onLeaveApplication(IMInterstitial imInterstitial)
            {
                Log.v(TAG, "interstitial onLeaveApplication");
            }
        });

        mInterstitial.loadInterstitial();

        return true;
    }

    @Override
    public void show()
    {
        // In any other state nothing is shown and no delegate callback fires; only an error is
        // logged.
        if (mInterstitial.getState() == IMInterstitial.State.READY)
        {
            Log.v(TAG, "interstitial showInterstitial");
            mInterstitial.show();
        }
        else
        {
            Log.e(TAG, "interstitial showInterstitial ad not ready state: " + mInterstitial.getState());
        }
    }

    @Override
    public void stopAds()
    {
        // Acts on the interstitial from the latest cacheAd, so cacheAd must have run first.
        mInterstitial.setIMInterstitialListener(null);
    }

    @Override
    public String getName()
    {
        return "InMobi";
    }
}
