/*
 * Bridges an AdMob custom-event banner to a Millennial Media banner view. requestBannerAd builds
 * an MMAdView sized to the requested AdSize, using the site string as its placement id. It
 * attaches a listener that maps Millennial request and overlay events onto the AdMob listener,
 * then asks for an ad. No view is kept in a field, so the lifecycle methods have nothing to
 * release.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;

public class MillenialBannerAdaptor implements CustomEventBanner {

	private final static String TAG = MillenialBannerAdaptor.class.getSimpleName();

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void requestBannerAd(Context context, final CustomEventBannerListener listener, String site, AdSize size, MediationAdRequest request, Bundle bundle) {
		Log.d(TAG, "requestBannerAd");
		Activity activity = (Activity)context;
		final MMRequest mmRequest;
		mmRequest = new MMRequest();
		// Final so the listener below can hand this same view to AdMob on success.
		final MMAdView adView = new MMAdView(activity);
		adView.setApid(site);
		adView.setMMRequest(mmRequest);
		adView.setId(MMSDK.getDefaultAdId());
		// Width and height are passed as AdSize reports them, in dp, not converted to pixels.
		adView.setWidth(size.getWidth());
		adView.setHeight(size.getHeight());
		adView.setListener(new RequestListener() {

			@Override
			public void onSingleTap(MMAd ad) {
				Log.d(TAG, "onSingleTap");
				listener.onAdClicked();
			}

			@Override
			public void requestFailed(MMAd ad, MMException error) {
				Log.d(TAG, "requestFailed");
				// Every Millennial failure is reported with code 0; the MMException is not read.
				listener.onAdFailedToLoad(0);
			}

			@Override
			public void requestCompleted(MMAd ad) {
				Log.d(TAG, "requestCompleted");
				Log.d(TAG, "requestCompleted ad: "+ad+", listener is "+(listener == null ? "NULL" : "NOT NULL"));
				Log.d(TAG, "requestCompleted adView: "+adView);
				listener.onAdLoaded(adView);

			}

			@Override
			public void MMAdRequestIsCaching(MMAd ad) {
				// Caching is only logged; no AdMob callback is fired for it.
				Log.d(TAG, "MMAdOverlayLaunched");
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
		// Issued last, after the listener is in place, so completion and failure callbacks reach
		// AdMob.
		adView.getAd();

	}


}
