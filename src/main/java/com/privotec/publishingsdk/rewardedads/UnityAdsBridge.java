/*
 * Connects the Unity Ads SDK to the SDK's provider bridge. init reads a game id and a zone id from
 * the configuration fetcher. Only when both are non-empty does it create a UnityAdsDelegate, store
 * it as the provider delegate, and start Unity Ads with the activity. showAd checks readiness,
 * selects the stored zone and shows; results come back through the delegate's callbacks.
 */
package com.privotec.publishingsdk.rewardedads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privotec.publishingsdk.core.AppLifeCycleResumeState;
import com.privotec.publishingsdk.core.utils.ConfigurationFetcherHelper;
import com.unity3d.ads.android.UnityAds;


public class UnityAdsBridge extends AdsProviderBridgeImpl {

	/**
	 * Created in init only when both keys are present, and also stored in mProviderDelegate.
	 */
	private UnityAdsDelegate mUnityAdsDelegate = null;
	/**
	 * Empty until init reads it; selected again before every show.
	 */
	private String           mZoneId          = "";

	/**
	 * Kept so onResume can hand the same activity back to Unity Ads through changeActivity.
	 */
	private Activity         mActivity        = null;
	
	private static final String TAG = UnityAdsBridge.class.getSimpleName();
	
	@Override
	public String getName() {
		return "UnityAds";
	}

	@Override
	public void init(AdsProviderDelegate delegate,
			ConfigurationFetcherHelper keyFetcher, Activity activity) {
		mEnabled = true;
		
		String gameId = keyFetcher.getString("unityAdsGameId");
		mZoneId = keyFetcher.getString("unityAdsZoneId");

		// TextUtils.isEmpty treats null and zero length alike. If either key is missing, no
		// delegate is created and Unity Ads is not initialized.
		if ( (TextUtils.isEmpty(gameId) == false) && (TextUtils.isEmpty(mZoneId) == false))
		{
			mUnityAdsDelegate = new UnityAdsDelegate(delegate);
			mActivity = activity;
			mProviderDelegate = mUnityAdsDelegate;
			
				// Exceptions from init or changeActivity are logged and swallowed, so init does
				// not throw. The delegate fields are already assigned by this point.
				try
				{
					UnityAds.init(mActivity, gameId, mUnityAdsDelegate);
					UnityAds.changeActivity(mActivity);
					Log.d(TAG, "Initialized with gameId=" + gameId + " zoneID=" + mZoneId);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "Unity Ads failed with Exception: " + ex.getLocalizedMessage());
				}
		}
		else {
			Log.d(TAG, "Initialization failed for missing keys: unityAdsGameId | unityAdsZoneId");
		}
	}

	@Override
	public boolean internalIsAdReady() {
		// Ready only when both Unity checks return true.
		return UnityAds.canShow() && UnityAds.canShowAds();
	}

	@Override
	public boolean isAdReady() {
		boolean isReady = false;
		// A disabled bridge reports false without querying Unity Ads.
		if (mEnabled == true) {
			if (UnityAds.canShow() && UnityAds.canShowAds()) {
				isReady = true;
			} else {
				isReady = false;
			}
		} else {
			isReady = false;
		}

		Log.d(TAG, "isAdReady returned " + (isReady ? "YES" : "NO"));

		return isReady;
	}

	@Override
	public void onPaused() {
		Log.d(TAG, "onPaused");
	}

	@Override
	public void onResume(AppLifeCycleResumeState state) {
		Log.d(TAG, "onResume");
		UnityAds.changeActivity(mActivity);
	}

	@Override
	public boolean showAd() {
		boolean didShowAd = false;
		
		// A true result means show was requested, not that the video finished; close and reward
		// arrive through UnityAdsDelegate.
		if (isAdReady() == true) {			
			Log.d(TAG, "showAd for zone=" + mZoneId);
			UnityAds.setZone(mZoneId);			
			UnityAds.show();
			didShowAd = true;

		} else {
			didShowAd = false;

		}
		return didShowAd;
	}

}
