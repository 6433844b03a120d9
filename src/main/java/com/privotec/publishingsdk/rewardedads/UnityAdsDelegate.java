/*
 * Turns Unity Ads listener callbacks into calls on the shared AdsProviderDelegate, tagged
 * "UnityAds", a name the constructor registers first. Fetch results change readiness only while
 * mEnabled is true; show, hide and video completion are forwarded regardless.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.unity3d.ads.android.IUnityAdsListener;

public class UnityAdsDelegate extends ProvidersDelegate implements
		IUnityAdsListener {

	private static final String TAG = UnityAdsDelegate.class.getSimpleName();

	public UnityAdsDelegate(AdsProviderDelegate delegate) {
		super();
		// assert runs only when assertions are enabled; otherwise a null delegate fails at
		// registerProvider with a NullPointerException.
		assert (delegate != null);
		mDelegate = delegate;
		mEnabled = true;
		mDelegate.registerProvider("UnityAds");

	}

	@Override
	public void onFetchCompleted() {
		if (mEnabled == true) {
			mDelegate.adIsReady("UnityAds");
			Log.d(TAG, "Ad is ready");
		}
	}

	@Override
	public void onFetchFailed() {
		if (mEnabled == true) {
			mDelegate.adIsNotReady("UnityAds");
			Log.d(TAG, "Ad is not ready");
		}
	}

	@Override
	public void onHide() {
		mDelegate.adDidClose("UnityAds");
		Log.d(TAG, "Ad did close");
	}

	@Override
	public void onShow() {
		mDelegate.adWillShow("UnityAds");
		Log.d(TAG, "Ad will show");
	}

	@Override
	public void onVideoCompleted(String itemId, boolean skipped) {
		// Reward depends on skipped alone, for example skipped=false calls adShouldReward and
		// skipped=true calls adShouldNotReward. itemId is not read.
		if (skipped == false) {
			mDelegate.adShouldReward("UnityAds");
		} else {
			mDelegate.adShouldNotReward("UnityAds");
		}

		Log.d(TAG, "Ad should " + (skipped ? "not " : "") + "reward");
	}

	/**
	 * Start is reported through onShow instead.
	 */
	@Override
	public void onVideoStarted() {
	}
}
