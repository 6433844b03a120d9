/*
 * Bridges a Google Mobile Ads custom-event interstitial request to the StartApp SDK.
 * requestInterstitialAd may first initialize the SDK from a semicolon-separated server parameter.
 * It then stores the listener, creates a StartAppAd and loads it, passing load success or failure
 * to that listener. showInterstitial displays the same ad and maps its displayed, hidden and
 * clicked events onto the listener. requestInterstitialAd must run before showInterstitial,
 * because mStartAppAd and mListener are set only there; onDestroy clears the ad reference.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

public class StartAppInterstitialAdaptor implements CustomEventInterstitial
{
    private static final String TAG = StartAppInterstitialAdaptor.class.getSimpleName();

    /**
     * Set in requestInterstitialAd and used by every load and display callback in this class.
     */
    private CustomEventInterstitialListener mListener;
    private StartAppAd mStartAppAd;

    @Override
    public void onDestroy()
    {
        // After this, a new requestInterstitialAd is needed before showInterstitial, which calls
        // methods on mStartAppAd.
        mStartAppAd = null;
    }

    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume()
    {

    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle bundle)
    {
        // The context must be an Activity; any other Context type throws ClassCastException here.
        Activity activity = (Activity)context;

        // A null or empty parameter fails the request at once with code 0, before the listener is
        // stored.
        if ((serverParameter == null) || (serverParameter.isEmpty()))
        {
            listener.onAdFailedToLoad(0);
            return;
        }

        // For "a;b", keys is {"a","b"} and init receives keys[1] ("b") before keys[0] ("a"). Input
        // like "a" or "a;" gives a single element, since split drops trailing empty strings. Any
        // count other than two, or an empty part, skips init, but the ad is still requested.
        String[] keys = serverParameter.split(";");

        if (keys != null && keys.length == 2)
        {
            if (keys[0].length() > 0 && keys[1].length() > 0)
            {
                StartAppSDK.init(activity, keys[1], keys[0], false);
            }
        }

        // Stored before loadAd so the callbacks below can reach it.
        mListener = listener;
        mStartAppAd = new StartAppAd(activity);
        mStartAppAd.loadAd(new AdEventListener()
        {
            @Override
            public void onReceiveAd(Ad ad)
            {
                Log.v(TAG, "interstitial complete ad");
                mListener.onAdLoaded();
            }

            @Override
            public void onFailedToReceiveAd(Ad ad)
            {
                Log.v(TAG, "interstitial failed");
                mListener.onAdFailedToLoad(0);
            }
        });
    }

    @Override
    public void showInterstitial()
    {
        mStartAppAd.showAd(new AdDisplayListener()
        {
            @Override
            public void adHidden(Ad ad)
            {
                Log.v(TAG, "interstitial adHidden");
                mListener.onAdClosed();
            }

            @Override
            public void adDisplayed(Ad ad)
            {
                Log.v(TAG, "interstitial adDisplayed");
                mListener.onAdOpened();
            }

            @Override
            public void adClicked(Ad ad)
            {
                Log.v(TAG, "interstitial adClicked");
                // A click is reported as two events, first a click and then leaving the
                // application.
                mListener.onAdClicked();
                mListener.onAdLeftApplication();
            }
        });
    }
}
