/*
 * Forwards Vungle EventListener callbacks to the shared AdsProviderDelegate under the name
 * "Vungle", which the constructor registers. Only onAdPlayableChanged checks mEnabled; start, end,
 * unavailable and view results are forwarded unconditionally.
 */
package com.privotec.publishingsdk.rewardedads;

import android.util.Log;

import com.vungle.publisher.EventListener;

public class VungleDelegate extends ProvidersDelegate implements EventListener {

	private static final String TAG = VungleDelegate.class.getSimpleName();
	
	public VungleDelegate(AdsProviderDelegate delegate) {
		super();
		// Checked only with assertions enabled; a null delegate otherwise fails at
		// registerProvider.
		assert (delegate != null);
		mDelegate = delegate;
		mEnabled = true;
		mDelegate.registerProvider("Vungle");
	}

	/**
	 * Reports close whatever wasLoggedByApp says.
	 */
	@Override
	public void onAdEnd(boolean wasLoggedByApp) {
		mDelegate.adDidClose("Vungle");
		Log.d(TAG, "Ad closed.");
		
	}
	
	@Override
	public void onAdPlayableChanged (boolean isAdPlayable) {
		if (mEnabled == true) {
			if (isAdPlayable)
			{
				mDelegate.adIsReady("Vungle");
				Log.d(TAG, "Ad is ready.");				
			}
			else
			{
				mDelegate.adIsNotReady("Vungle");
				Log.d(TAG, "Ad is not ready.");
			}
		}
	}
	
	@Override
	public void onAdStart() {
		mDelegate.adWillShow("Vungle");
		Log.d(TAG, "Ad will show.");
	}

	/**
	 * Reports not-ready even when mEnabled is false; reason is not read.
	 */
	@Override
	public void onAdUnavailable(String reason) {
		mDelegate.adIsNotReady("Vungle");
		Log.d(TAG, "Ad is not ready.");
	}

	@Override
	public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis ) {
		// Decided by isCompletedView alone, for example 10000 of 30000 ms watched with
		// isCompletedView false calls adShouldNotReward.
		if (isCompletedView)
			mDelegate.adShouldReward("Vungle");
		else
			mDelegate.adShouldNotReward("Vungle");
		Log.d(TAG, "Ad should " + (isCompletedView? "" : "not ") + "reward");
	}
}
