/*
 * Wraps a Millennial Media banner view behind the AdsProviders interface. createAdView builds an
 * MMAdView for the stored ad key and picks a fixed placement size from the banner size class that
 * Utils reports for the activity and orientation. It also sends request results and taps to the
 * delegate. requestAd then asks that view for an ad, so createAdView must run first. getWidth and
 * getHeight report the size chosen by the last createAdView call and are zero before it.
 */
package com.privotec.publishingsdk.adsproviders.millennial;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.millennialmedia.android.RequestListener;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;
import com.privotec.publishingsdk.services.AdsProvidersDelegate;

public class MillennialAdsProviders implements AdsProviders{
	private static final String TAG = MillennialAdsProviders.class.getSimpleName();

    /**
     * Three fixed placement sizes, one per banner size class; the 320x50 pair also serves any
     * class the switch below does not name.
     */
    private static final int BANNER_AD_WIDTH = 320;
    private static final int BANNER_AD_HEIGHT = 50;

    private static final int MED_BANNER_WIDTH = 480;
    private static final int MED_BANNER_HEIGHT = 60;

    private static final int IAB_LEADERBOARD_WIDTH = 728;
    private static final int IAB_LEADERBOARD_HEIGHT = 90;

    /**
     * Replaced on each createAdView call; requestAd always uses the view built last.
     */
    private MMAdView mAdView;

    private Activity mActivity;
	private String   mAdKey;
    private String   mOrientation;
    private int      mPlacementWidth;
    private int      mPlacementHeight;
    

    public MillennialAdsProviders(Activity activity, String adKey, String orientation) {
        mAdKey = adKey;
        mActivity = activity;
        mOrientation = orientation;
        // The SDK is initialized once per provider instance, before any view is built from it.
        MMSDK.initialize(mActivity);
	}


	@Override
	public View createAdView(final AdsProvidersDelegate delegate) {
		mAdView = new MMAdView(mActivity);
		mAdView.setApid(mAdKey);
		// Each new view gets its own fresh MMRequest with no extra settings.
		MMRequest request = new MMRequest();
		mAdView.setMMRequest(request);
        mAdView.setId(MMSDK.getDefaultAdId());
        
        // The default label comes first, but Java still matches the named cases: BannerSizeMedium
        // gives 480x60, BannerSizeLarge gives 728x90, and any other value gives 320x50.
        switch (Utils.calculateBannerSize(mActivity, mOrientation)) {
			default:
				mPlacementWidth = BANNER_AD_WIDTH;
	            mPlacementHeight = BANNER_AD_HEIGHT;
				break;
			case BannerSizeMedium:
				mPlacementWidth = MED_BANNER_WIDTH;
	            mPlacementHeight = MED_BANNER_HEIGHT;
				break;
			case BannerSizeLarge:
				mPlacementWidth = IAB_LEADERBOARD_WIDTH;
	            mPlacementHeight = IAB_LEADERBOARD_HEIGHT;
				break;		
		}
        
        mAdView.setWidth(mPlacementWidth);
        mAdView.setHeight(mPlacementHeight);
        
		// Only failure, completion and single tap reach the delegate; overlay and caching events
		// are only logged.
		mAdView.setListener(new RequestListener() {
			
            @Override
            public void requestFailed(com.millennialmedia.android.MMAd mmAd, MMException mmException) {
            	Log.d(TAG, "requestFailed");
            	delegate.requestFailed();
            }
            
            @Override
            public void requestCompleted(com.millennialmedia.android.MMAd mmAd) {
            	Log.d(TAG, "requestCompleted");
            	delegate.requestCompleted();
            }

			@Override
			public void MMAdOverlayClosed(com.millennialmedia.android.MMAd mmAd) {
				Log.d(TAG, "MMAdOverlayClosed");
			}

			@Override
			public void MMAdOverlayLaunched(com.millennialmedia.android.MMAd mmAd) {
				Log.d(TAG, "MMAdOverlayLaunched");
			}

			@Override
			public void MMAdRequestIsCaching(com.millennialmedia.android.MMAd mmAd) {
				Log.d(TAG, "MMAdOverlayLaunched");
			}
            
			@Override
			public void onSingleTap(com.millennialmedia.android.MMAd mmAd) {
            	Log.d(TAG, "onSingleTap");
				delegate.bannerTapped();
			}
        });
		
		return mAdView;
	}

	@Override
	public int getHeight() {
		return mPlacementHeight;
	}

	@Override
	public int getWidth() {
		return mPlacementWidth;
	}

	/**
	 * Needs createAdView to have run, since mAdView is null until then.
	 */
	@Override
	public void requestAd() {
		mAdView.getAd();
	}


	/**
	 * Only updates the stored key; a view already built keeps its old key, and the new one applies
	 * at the next createAdView.
	 */
	@Override
	public void setAdKey(String adKey) {
		mAdKey = adKey;
	}
	
}
