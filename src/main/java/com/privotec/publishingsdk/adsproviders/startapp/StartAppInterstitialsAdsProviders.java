/*
 * Adapts a StartApp interstitial to InterstitialsAdsProviders. The constructor initializes the
 * StartApp SDK from a ";"-separated key and creates one StartAppAd, which every later call reuses.
 * cacheAd loads into it with mAdEventListener, which reports onLocationLoaded or onLocationFailed.
 * show displays it with mAdDisplayListener, which reports onShown, onClicked and onClosed.
 * mAdWasClicked is cleared on display and set on click, so onClosed receives this provider only
 * after a click during that showing, and null otherwise. Each delegate call passes null first.
 */
package com.privotec.publishingsdk.adsproviders.startapp;

import android.app.Activity;
import android.util.Log;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdDisplayListener;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.services.InterstitialsAdsProviders;

public class StartAppInterstitialsAdsProviders implements InterstitialsAdsProviders {
	private static final String TAG = StartAppInterstitialsAdsProviders.class.getSimpleName();

	private StartAppAd mStartAppAd;
	private LocationInternalDelegate mDelegate;
	private boolean mAdWasClicked;
	private Activity mActivity;
	private AdEventListener mAdEventListener = new AdEventListener() {
		@Override
		public void onFailedToReceiveAd(Ad ad) {
			Log.v(TAG, "interstitial failed");
			// Every load failure is reported as PSDK_CORE_BASE_ERROR.
			mDelegate.onLocationFailed(null, PublishingSDKErrors.PSDK_CORE_BASE_ERROR, StartAppInterstitialsAdsProviders.this);
		}

		@Override
		public void onReceiveAd(Ad ad) {
			Log.v(TAG, "interstitial complete ad: " + ad);
			mDelegate.onLocationLoaded(null, StartAppInterstitialsAdsProviders.this);
		}
	};

	AdDisplayListener mAdDisplayListener = new AdDisplayListener() {
		@Override
		public void adHidden(Ad ad) {
			Log.v(TAG, "interstitial adHidden");
			// onClosed is posted to the UI thread, so the flag is read when the Runnable runs, not
			// when adHidden fires.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.v(TAG, "interstitial close mAdWasClicked: " + mAdWasClicked);
					mDelegate.onClosed(null, mAdWasClicked ? StartAppInterstitialsAdsProviders.this : null);
				}
			});
		}

		@Override
		public void adDisplayed(Ad ad) {
			Log.v(TAG, "interstitial adDisplayed");
			// Reset on each display so a click from an earlier showing does not count.
			mAdWasClicked = false;
			mDelegate.onShown(null, StartAppInterstitialsAdsProviders.this);
		}
		
		@Override
		public void adClicked(Ad ad) {
			Log.v(TAG, "interstitial adClicked");
			mAdWasClicked = true;
			mDelegate.onClicked(null, StartAppInterstitialsAdsProviders.this);
		}
	};


	private StartAppInterstitialsAdsProviders(Activity activity, String adKey, LocationInternalDelegate delegate) {
		Log.v(TAG, "interstitial create StartAppInterstitialsAdsProviders: " + adKey);
		mDelegate = delegate;
		mActivity = activity;
		// Same key rule as the banner provider: for "a;b", init receives "b" then "a", and a key
		// without ";" throws ArrayIndexOutOfBoundsException.
		String[] keys = adKey.split(";");
		StartAppSDK.init(mActivity, keys[1], keys[0], false);
		mStartAppAd = new StartAppAd(activity);
	}

	@Override
	public String getName() {
		return "StartApp";
	}

	@Override
	public boolean cacheAd() {
		Log.v(TAG, "interstitial cacheAd");
		// Returns true at once; the result arrives later through mAdEventListener.
		mStartAppAd.loadAd(mAdEventListener);
		return true;
	}

	@Override
	public void show() {
		mStartAppAd.showAd(mAdDisplayListener);
	}

	@Override
	public void stopAds() {
	}

}
