/*
 * Adapts a Millennial Media interstitial to InterstitialsAdsProviders and reports its lifecycle to
 * a LocationInternalDelegate. cacheAd creates a new MMInterstitial for the ad key, starts the
 * fetch and attaches a listener; show and stopAds both need it to have run. The listener turns
 * load results into onLocationLoaded or onLocationFailed and the overlay opening into onShown. A
 * tap sets mAdWasClicked, so onClosed receives this provider only when the ad was tapped while
 * shown, and null otherwise. Each delegate call passes null as its first argument.
 */
package com.privotec.publishingsdk.adsproviders.millennial;

import android.app.Activity;
import android.util.Log;

import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class MillennialInterstitialsAdsProviders implements InterstitialsAdsProviders {
	private static final String TAG = MillennialInterstitialsAdsProviders.class.getSimpleName();
	
	private Activity  mActivity;
    private String    mAdKey;
    LocationInternalDelegate mDelegate;
    MMInterstitial   mInterstitial;
    /**
     * Cleared when the overlay opens, set on a tap, and read when it closes.
     */
    private boolean mAdWasClicked;
    
    private MillennialInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate) {
    	Log.v(TAG, "interstitial create MillennialInterstitialsAdsProviders: " + adKey);
    	mDelegate = delegate;
    	mActivity = activity;
    	mAdKey = adKey;
        MMSDK.initialize(mActivity);
    }

	@Override
	public String getName() {
		return "Millennial";
	}
    
	/**
	 * Always returns true; the real outcome arrives later through the listener. Each call replaces
	 * the previous interstitial.
	 */
	@Override
	public boolean cacheAd() {
		Log.v(TAG, "interstitial fetch");
		mInterstitial = new MMInterstitial(mActivity);
		mInterstitial.setApid(mAdKey);
		mInterstitial.fetch();

		MMRequest request = new MMRequest();
		mInterstitial.setMMRequest(request);
	 
	    mInterstitial.setListener(new RequestListener() {
			@Override
			public void onSingleTap(com.millennialmedia.android.MMAd mmAd) {
				Log.v(TAG, "interstitial onSingleTap");
				// Set before notifying the delegate, so the flag is already current during
				// onClicked.
				mAdWasClicked = true;
				mDelegate.onClicked(null, MillennialInterstitialsAdsProviders.this);
			}
			
			@Override
			public void requestFailed(com.millennialmedia.android.MMAd mmAd, MMException mmException) {
				Log.v(TAG, "interstitial failed: " + mmException.getMessage());
				// Every failure is reported as PSDK_CORE_BASE_ERROR; the exception message is only
				// logged.
				mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, MillennialInterstitialsAdsProviders.this);
			}
			
			@Override
			public void requestCompleted(com.millennialmedia.android.MMAd mmAd) {
				Log.v(TAG, "interstitial complete");
				mDelegate.onLocationLoaded(null, MillennialInterstitialsAdsProviders.this);
			}
			
			@Override
			public void MMAdOverlayLaunched(com.millennialmedia.android.MMAd mmAd) {
				Log.v(TAG, "interstitial MMAdOverlayLaunched");
				// Reset at each launch so a tap from an earlier showing does not count for this
				// one.
				mAdWasClicked = false;
				mDelegate.onShown(null, MillennialInterstitialsAdsProviders.this);
			}
			
			@Override
			public void MMAdOverlayClosed(com.millennialmedia.android.MMAd mmAd) {
				Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
				// For example, launch, tap, close gives onClosed(null, this); launch then close
				// without a tap gives onClosed(null, null).
				mDelegate.onClosed(null, mAdWasClicked ? MillennialInterstitialsAdsProviders.this : null);
			}
			
			@Override
			public void MMAdRequestIsCaching(com.millennialmedia.android.MMAd mmAd) {
				Log.v(TAG, "interstitial MMAdRequestIsCaching");
			}
		});
		
		return true;
	}
	
	@Override
	public void show() {
		Log.v(TAG, "interstitial show");
		mInterstitial.display();
	}
	
	@Override
	public void stopAds() {
		Log.v(TAG, "interstitial stopAds");
		// Detaching the listener means later SDK events no longer reach the delegate.
		mInterstitial.setListener(null);
	}
}
