/*
 * Serves StartApp banners through AdsProviders by placing them inside a RelativeLayout container.
 * The constructor initializes the StartApp SDK from the ad key. createAdView picks a size and
 * returns an empty container centered horizontally at the parent bottom. requestAd builds a new
 * Banner and swaps it into that container. Its results and clicks go to the delegate stored by
 * createAdView, so createAdView must come before requestAd.
 */
package com.privotec.publishingsdk.adsproviders.startapp;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.banner.Banner;
import com.startapp.android.publish.banner.BannerListener;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class StartAppAdsProviders implements AdsProviders{

	private Banner mBanner;
	private Activity mActivity;
	private RelativeLayout mRelativeLayout;
	private int mHeight;
	private int mWidth;
	private boolean mWaitForResponse;
	private RelativeLayout.LayoutParams mLayoutParams;
	private String mOrientation;
	private AdsProvidersDelegate mDelegate;

	public StartAppAdsProviders(Activity activity, String adKey, String orientation) {
		mActivity = activity;
		mOrientation = orientation;
		setAdKey(adKey);
	}

	@Override
	public void setAdKey(String adKey) {
		// Initializes the SDK instead of storing the key. The key needs at least two ";"-separated
		// parts: for "a;b", init receives "b" then "a". A key without ";" throws
		// ArrayIndexOutOfBoundsException.
		String[] keys = adKey.split(";");
		StartAppSDK.init(mActivity, keys[1], keys[0], false);
	}

	@Override
	public View createAdView(AdsProvidersDelegate delegate) {
		// BannerSizeMedium gives 468x60, BannerSizeLarge gives 728x90, and any other value gives
		// 320x50.
		switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
		case BannerSizeMedium:
			mWidth = 468;
			mHeight = 60; 
			break;
		default:
			mWidth = 320;
			mHeight = 50; 
			break;
		case BannerSizeLarge:
			mWidth = 728;
			mHeight = 90; 		
			break;
		}

		mDelegate = delegate;
		
		mRelativeLayout = new RelativeLayout(mActivity);
		// The same params object is reused for each banner in requestAd, so the banner is also
		// centered at the bottom.
		mLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mRelativeLayout.setLayoutParams(mLayoutParams);
		return mRelativeLayout;
	}

	@Override
	public int getHeight() {
		return mHeight;
	}

	@Override
	public int getWidth() {
		return mWidth;
	}

	@Override
	public void requestAd() {

		// A call made while a banner is still pending does nothing; only the two result callbacks
		// clear the flag.
		if(!mWaitForResponse){
			mWaitForResponse = true;

			mBanner = new Banner(mActivity, new BannerListener() {

				@Override
				public void onReceiveAd(View view) {
					mDelegate.requestCompleted();
					mWaitForResponse = false;
				}

				@Override
				public void onFailedToReceiveAd(View view) {
					mDelegate.requestFailed();
					mWaitForResponse = false;
				}

				@Override
				public void onClick(View view) {
					mDelegate.bannerTapped();
				}
			});

			mBanner.setLayoutParams(mLayoutParams);

			// Clearing first keeps exactly one banner, the newest, in the container.
			mRelativeLayout.removeAllViews();
			mRelativeLayout.addView(mBanner);
		}
	}
}
