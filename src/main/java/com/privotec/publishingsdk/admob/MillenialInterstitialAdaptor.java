/*
 * Bridges an AdMob custom-event interstitial to a Millennial Media interstitial.
 * requestInterstitialAd creates an MMInterstitial for the site string, starts fetching it, and
 * registers a listener that forwards Millennial events to AdMob. showInterstitial later displays
 * that stored interstitial, so it depends on an earlier request, and onDestroy only drops the
 * reference.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;

public class MillenialInterstitialAdaptor implements CustomEventInterstitial{


	/**
	 * Replaced by each request and cleared by onDestroy; showInterstitial needs it set by an
	 * earlier request.
	 */
	private MMInterstitial interstitial;
	private final static String TAG = MillenialInterstitialAdaptor.class.getSimpleName();

	@Override
	public void onDestroy() {
		Log.d(TAG, "destroy");
		// Only the reference is cleared; no Millennial teardown call is made.
		interstitial = null;
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void requestInterstitialAd(Context context, final CustomEventInterstitialListener listener, String site, MediationAdRequest request, Bundle bundle) {
		Activity activity = (Activity)context;
		Log.d(TAG, "requestInterstitialAd site: "+site);
		
		interstitial = new MMInterstitial(activity);
		interstitial.setMMRequest(new MMRequest());
		interstitial.setApid(site);
		interstitial.fetch();
		interstitial.setListener(new RequestListener() {

			@Override
			public void requestFailed(MMAd ad, MMException error) {
				Log.d(TAG, "requestFailed");
				// Millennial's own error code is passed through unchanged as the AdMob error code.
				listener.onAdFailedToLoad(error.getCode());
			}

			@Override
			public void onSingleTap(MMAd ad) {
				Log.d(TAG, "onSingleTap");
				listener.onAdClicked();
				// A tap is reported as both a click and leaving the application.
				listener.onAdLeftApplication();
			}

			@Override
			public void requestCompleted(MMAd ad) {
				Log.d(TAG, "requestCompleted");
				listener.onAdLoaded();

			}

			@Override
			public void MMAdRequestIsCaching(MMAd ad) {
				Log.d(TAG, "MMAdRequestIsCaching");
			}

			@Override
			public void MMAdOverlayLaunched(MMAd ad) {
				Log.d(TAG, "MMAdOverlayLaunched");
				listener.onAdOpened();
			}

			@Override
			public void MMAdOverlayClosed(MMAd ad) {
				Log.d(TAG, "MMAdOverlayClosed");
				listener.onAdClosed();
			}
		});

	}

	@Override
	public void showInterstitial() {
		Log.d(TAG, "showInterstitial");
		// Unlike the InMobi adaptor, readiness is not checked here before display.
		interstitial.display();
	}

}
