/*
 * Bridges an AdMob custom-event banner request to an InMobi banner. requestBannerAd initializes
 * the InMobi SDK once per process for this class. It rejects the request when the device is below
 * API level 7 or the InMobi SDK version does not start with "4". Otherwise it picks an InMobi
 * banner type from the requested height, builds and configures an IMBanner, and starts loading it.
 * InMobi callbacks are forwarded one for one to the AdMob listener, the loaded banner itself is
 * the view handed back, and onDestroy releases the last banner built.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.inmobi.commons.AnimationType;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;

import java.util.HashMap;
import java.util.Map;

public class InMobiBannerAdaptor implements CustomEventBanner{

	private final static String TAG = InMobiBannerAdaptor.class.getSimpleName();
	/**
	 * Static, so every instance of this class shares it; only the first request's site id ever
	 * reaches InMobi.initialize from here.
	 */
	private static Boolean isAppInitialized = false;
	/**
	 * Holds only the most recent banner; each request that passes the checks replaces it, and it
	 * stays null when every request so far was rejected.
	 */
	private IMBanner bannerAdView = null;

	@Override
	public void onDestroy() {
		if (bannerAdView != null) bannerAdView.destroy();
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void requestBannerAd(Context context, final CustomEventBannerListener listener, String site, AdSize size, MediationAdRequest request, Bundle bundle) {
		// The cast requires the mediation context to be an Activity; any other Context throws
		// ClassCastException here.
		final Activity activity = (Activity)context;
		Log.d(TAG, "requestBannerAd site: "+site);
		// Initialization runs before the platform and version checks, so it happens even for a
		// request that then fails.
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

			// InMobi ad unit ids, picked by the requested banner height
			int bannerType = 9;

			// Bounds are tested in ascending order and the first one at or above the height wins;
			// for example a 50-high request fails the 48 test and gets 15, and a 250-high request
			// gets 10.
			if (size.getHeight() <= 48) {
				bannerType = 9;
			} else if (size.getHeight() <= 50) {
				bannerType = 15;
			} else if (size.getHeight() <= 60) {
				bannerType = 12;
			} else if (size.getHeight() <= 90) {
				bannerType = 11;
			} else if (size.getHeight() <= 250) {
				bannerType = 10;
			} else if (size.getHeight() <= 600) {
				bannerType = 13;
			}


			bannerAdView = new IMBanner(activity, site, bannerType);

			bannerAdView.setRefreshInterval(-1); // no auto refresh
			bannerAdView.setAnimationType(AnimationType.ANIMATION_OFF);

			Map<String, String> params = new HashMap<String, String>();
			params.put("tp", "c_admob_ce");
			params.put("tp-ver", "0.0.0");
			bannerAdView.setRequestParams(params);

			bannerAdView.setIMBannerListener(new IMBannerListener() {

				@Override
				public void onShowBannerScreen(IMBanner banner) {
					Log.d(TAG, "onShowBannerScreen");
					listener.onAdOpened();
				}

				@Override
				public void onLeaveApplication(IMBanner banner) {
					Log.d(TAG, "onLeaveApplication");
					listener.onAdLeftApplication();
				}

				@Override
				public void onDismissBannerScreen(IMBanner banner) {
					Log.d(TAG, "onDismissBannerScreen");
					listener.onAdClosed();
				}

				@Override
				public void onBannerRequestSucceeded(IMBanner banner) {
					Log.d(TAG, "onBannerRequestSucceeded");
					// The IMBanner passed in is itself the view AdMob will place.
					listener.onAdLoaded(banner);
				}

				@Override
				public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {
					Log.d(TAG, "onBannerRequestFailed");
					// Every InMobi error code becomes the same AdMob internal error; errorCode is
					// not passed on.
					listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INTERNAL_ERROR);
				}

				@Override
				public void onBannerInteraction(IMBanner banner, Map<String, String> params) {
					Log.d(TAG, "onBannerInteraction");
					listener.onAdClicked();
				}
			});

			Log.d(TAG, "requestBannerAd loadBanner");
			// Started only after the listener is attached, so load results reach AdMob.
			bannerAdView.loadBanner();

		}

		
	}


}
