/*
 * Bridges an AdMob custom-event banner to a StartApp banner. requestBannerAd reads two ids from
 * the server string, initializes StartApp with them, and then wraps a new Banner in a
 * RelativeLayout sized to the requested ad. When StartApp delivers an ad, the wrapper layout
 * rather than the banner is handed to AdMob, and clicks are reported as a click plus leaving the
 * application.
 */
package com.privotec.publishingsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;

public class StartAppBannerAdaptor implements CustomEventBanner {

	private Banner mBanner;

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
		// Only the banner's drawing cache is released; the view stays referenced in mBanner.
		if (mBanner != null) mBanner.destroyDrawingCache();
	}

	@Override
	public void requestBannerAd(final Context context, final CustomEventBannerListener listener,
								String data, AdSize adSize, MediationAdRequest mediationAdRequest, Bundle serverParameters) {

		// data is expected as "<first id>;<second id>"
		if(data != null && !data.isEmpty() ) {
			// For example "a;b" gives dataSet[0] "a" and dataSet[1] "b", and init receives them in
			// the order b, a. With any other shape, such as one part or an empty part, init is
			// skipped but the banner is still built.
			String[] dataSet = data.split(";");
			if(dataSet.length == 2 && dataSet[0].length() > 0 && dataSet[1].length() > 0) {
				StartAppSDK.init((Activity) context, dataSet[1], dataSet[0], false);
			}
		}
		else {
			// Null or empty data fails with code 0 before any view is created.
			listener.onAdFailedToLoad(0);
			return;
		}

		// Sized in pixels from the AdSize with the height one pixel larger; the same params go on
		// both the wrapper and the banner.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				adSize.getWidthInPixels(context),adSize.getHeightInPixels(context) + 1);
		RelativeLayout mainLayout = new RelativeLayout(context);
		mainLayout.setLayoutParams(layoutParams);
		mBanner = new Banner((Activity) context, new BannerListener() {
			@Override
			public void onReceiveAd(View view) {
				// view.getParent() is mainLayout because of the addView below, so AdMob receives
				// the wrapper.
				listener.onAdLoaded((View)view.getParent());
			}

			@Override
			public void onFailedToReceiveAd(View view) {
				listener.onAdFailedToLoad(0);
			}

			@Override
			public void onClick(View view) {
				listener.onAdClicked();
				listener.onAdLeftApplication();
			}
		});
		mBanner.setLayoutParams(layoutParams);
		mainLayout.addView(mBanner);
	}

}
