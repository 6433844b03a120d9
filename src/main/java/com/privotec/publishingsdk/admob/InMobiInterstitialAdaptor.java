/*
 * Bridges an AdMob custom-event interstitial to an InMobi interstitial. requestInterstitialAd
 * initializes InMobi once per process for this class. It fails the request when the device is
 * below API level 7 or the InMobi SDK version does not start with "4". Otherwise it builds an
 * IMInterstitial, registers a listener that forwards InMobi events to AdMob, and starts loading.
 * showInterstitial reads the interstitial stored by that request, so it needs a request that
 * reached the loading step, and it shows the ad only when InMobi reports it ready.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;

import java.util.HashMap;
import java.util.Map;

public class InMobiInterstitialAdaptor implements CustomEventInterstitial{

	private final static String TAG = InMobiInterstitialAdaptor.class.getSimpleName();
	/**
	 * Set only when a request passes both checks; each later such request replaces it.
	 */
	private IMInterstitial adInterstitial = null;
	/**
	 * Static and separate from the banner adaptor's flag, so InMobi.initialize can be called once
	 * from each adaptor class, each time with that class's first site id.
	 */
	private static Boolean isAppInitialized = false; 

	@Override
	public void onDestroy() {
		if (adInterstitial != null) adInterstitial.destroy();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String site, MediationAdRequest request, Bundle bundle) {
		// Requires an Activity; any other Context type throws ClassCastException.
		final Activity activity = (Activity)context;
		Log.d(TAG, "requestBannerAd site: "+site);
		if(!isAppInitialized) {
			InMobi.initialize(activity, site);
			isAppInitialized = true;
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1){
			Log.e(TAG, "Please Integrate with the SDK version greater than 7");
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
		} else if(!InMobi.getVersion().substring(0, 1).equals("4")){
			Log.e(TAG, "Please integrate with new sdk"+InMobi.getVersion());
			listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
		} else {

			adInterstitial = new IMInterstitial(activity, site);
			// The same fixed request parameters the banner adaptor sends.
			Map<String, String> params = new HashMap<String, String>();
			params.put("tp", "c_admob_ce");
			params.put("tp-ver", "0.0.0");
			adInterstitial.setRequestParams(params);

			adInterstitial.setIMInterstitialListener(new IMInterstitialListener() {

				@Override
				public void onShowInterstitialScreen(IMInterstitial interstitial) {
					Log.d(TAG, "onShowInterstitialScreen");
					listener.onAdOpened();
				}

				@Override
				public void onLeaveApplication(IMInterstitial interstitial) {
					Log.d(TAG, "onLeaveApplication");
					listener.onAdLeftApplication();
				}

				@Override
				public void onInterstitialLoaded(IMInterstitial interstitial) {
					Log.d(TAG, "onInterstitialLoaded");
					listener.onAdLoaded();
				}

				@Override
				public void onInterstitialInteraction(IMInterstitial interstitial, Map<String, String> params) {
					Log.d(TAG, "onInterstitialInteraction");
					// One InMobi interaction is reported to AdMob as both a click and leaving the
					// application, in that order.
					listener.onAdClicked();
					listener.onAdLeftApplication();
				}

				@Override
				public void onInterstitialFailed(IMInterstitial interstitial, IMErrorCode errorCode) {
					Log.d(TAG, "onInterstitialFailed");
					// The InMobi error code is dropped; AdMob always receives its internal error
					// code here.
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
				}

				@Override
				public void onDismissInterstitialScreen(IMInterstitial interstitial) {
					Log.d(TAG, "onDismissInterstitialScreen");
					listener.onAdClosed();
				}
			});

			Log.d(TAG, "requestInterstitialAd loadInterstitial");
			adInterstitial.loadInterstitial();
		}
	}

	@Override
	public void showInterstitial() {
		Log.d(TAG, "showInterstitial state: "+adInterstitial.getState());
		// When the state is anything but READY, nothing is shown and no listener callback fires;
		// the call only logs.
		if (adInterstitial.getState()==IMInterstitial.State.READY){
			adInterstitial.show();
		}else{
			Log.e(TAG, "showInterstitial ad not ready state: "+adInterstitial.getState());
		}
	}

}
