/*
 * Wraps a Google Mobile Ads AdView as one banner source. reloadConfiguration reads the config and
 * then rebuilds the AdView on the UI thread. loadAd and requestNewAd send ad requests, and the
 * AdView's listener passes load results to the delegate. show and hide attach the view to the
 * container, and detach it, through the base class's layout helper. unityShow and unityHide run
 * show and hide on the UI thread and block the calling thread until they finish. mResponseSent,
 * cleared by requestNewAd, limits delegate reports to one per request, though failures are always
 * passed on when server-driven refresh is on.
 */
package com.privotec.publishingsdk.banners;

import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdMobAdsService extends AdsService {

	private AdView mAdView;
	private AdSize mAdSize;
	/**
	 * Set by reloadConfiguration: true only when adDisplayTime is 0 and AdMob is the only
	 * configured network, and while true every load failure is reported.
	 */
	private boolean mRefreshAdsByServer = false;
	private String mOrientation;
	/**
	 * Set once a load result has been passed to the delegate, and cleared by requestNewAd.
	 */
	private boolean	mResponseSent = false;
	private boolean	mAdsForChildDirectedTreatment;
	
	
	/**
	 * conn is kept by reference, so loadAd sees later changes to conn[0] made by whoever holds the
	 * same array.
	 */
	public AdMobAdsService(boolean[] conn, String adKey, String log_tag, String orientation) {
		super();
		
		mAdReady = false;
		mAdkey = adKey;
		mResponseSent = false;
		mConnectivity = conn; 
		this.TAG = log_tag; 
		this.mOrientation = orientation; 
	}
	
	@Override
	public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout)
	{
		
		super.initialize(delegate, config, appInfo, blockingView, adContainerLayout);
	}	


	@Override
	protected void initBannerAds()
	{
		super.initBannerAds();

        // A new AdView is created on every call, and since reloadConfiguration calls this each
        // time, mAdView is replaced on each reload.
        mAdView = new AdView(mAppInfo.getActivity());
        mAdView.setAdUnitId(mAdkey);

        // Large maps to LEADERBOARD and Medium to FULL_BANNER, while any other result falls back
        // to BANNER.
        switch (Utils.calculateBannerSize(mAppInfo.getActivity(), mOrientation))
        {
			case BannerSizeLarge:
				mAdSize = AdSize.LEADERBOARD;
				break;
			case BannerSizeMedium:
				mAdSize =  AdSize.FULL_BANNER;
				break;
			default:
				mAdSize = AdSize.BANNER;
        }
        
        mAdView.setAdSize(mAdSize);
        // The view stays disabled until loadAd enables it, and hide disables it again.
        mAdView.setEnabled(false);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v(TAG, "banners: AdMobAdsService onBannerFailed");
                mAdReady = false;
                // A failure is reported if nothing has been sent for the current request, or on
                // every failure when server refresh is on.
                if (!mResponseSent || mRefreshAdsByServer)
                {
	                mResponseSent = true;
	        		mDelegate.onBannerFailed(AdMobAdsService.this);
                }
            }
            
            @Override
            public void onAdLoaded() {
            	logAnalytics("Ad Received");
                Log.v(TAG, "banners: AdMobAdsService onBannerReady");
                mAdReady = true;
                // Success is reported once per request, so later onAdLoaded calls only update
                // mAdReady.
                if (!mResponseSent)
                {
	                mResponseSent = true;
	        		mDelegate.onBannerReady(AdMobAdsService.this);
                }
            }

            @Override 
            public void onAdOpened() { 
                logAnalytics("Ad Click");

            }            

        });
	}
	
	
	@Override
	public void requestNewAd()
	{
		if (mAdView != null)
		{
			logAnalytics("Ad Request");
            // Clearing the flag lets the next load result reach the delegate again.
            mResponseSent = false;
    		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".requestNewAd");
    		
    		AdRequest adRequest = createAdRequest();
        	mAdView.loadAd(adRequest);
		}
	}
	
	private AdRequest createAdRequest()
	{
		AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

		Log.v(TAG, "AdmobAdsProvider addExtrasToRequest tagForChildDirectedTreatment - " + ((mAdsForChildDirectedTreatment)?"YES":"NO"));
		// The value comes from reloadConfiguration (config default true), but it is false until
		// that method has run.
		adRequestBuilder.tagForChildDirectedTreatment(mAdsForChildDirectedTreatment);

		return adRequestBuilder.build();
	}

	

    @Override
	public boolean show() {
		// A repeated show changes nothing and still returns true.
		if (mShown)
		{
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show already shown");
			return true;
		}
		boolean retVal = false;
			
		// Width and height are in dp, and the base class converts them to pixels. Off the UI
		// thread the helper returns true before the view is actually attached.
		if (adAdViewToLayout(mAdView, mAdSize.getWidth(), mAdSize.getHeight())) {
			mShown = true;
		}

		retVal = mShown;
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".show return: " + retVal);
		
		return retVal;
	}


    
	
    @Override
	public void hide() {
		
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide");
		if (mAdView != null)
		{
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide mWebView != null");
			mAdView.setEnabled(false);
			if (mAdContainerLayout != null)
			{
				mAdContainerLayout.removeView(mAdView);
				// The blocking view is removed only when it sits in this same container.
				if (mBlockingView.getParent() == mAdContainerLayout)
				{
					Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".hide remove mBlockingView from layout");
					mAdContainerLayout.removeView(mBlockingView);	
				}				
			}
		}
		mShown = false;
	}
	

    @Override
	public boolean loadAd() {
    	boolean retVal = false;
    	
		Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd");
		// This needs reloadConfiguration's posted initBannerAds to have run and conn[0] to be
		// true. Unlike requestNewAd, it does not clear mResponseSent.
		if (mAdView != null && mConnectivity[0])
		{
	        mAdView.setEnabled(true);
	        AdRequest adRequest = createAdRequest();
	    	mAdView.loadAd(adRequest);
	    	retVal = true;
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return true");
		}
		else
		{
			Log.v(TAG, "banners: " + this.getClass().getSimpleName() + ".loadAd return false (not initialized)");
		}
		return retVal;
	}


	@Override
	public void reloadConfiguration() {
		// adDisplayTime defaults to 30, so only an explicit 0 turns on server refresh. For
		// example, 0 with other networks also configured still ends up false.
		mRefreshAdsByServer  = mConfig.getInt("adDisplayTime", 30) == 0;
		
		if (mRefreshAdsByServer && !onlyAdMobIsConfigured())
		{
			mRefreshAdsByServer = false;
		}
		
		mAdsForChildDirectedTreatment = mConfig.getBool("adsForChildDirectedTreatment", true);
		
        // AdView creation is posted to the UI thread, so right after this returns mAdView may
        // still be null or the old view.
        mAppInfo.getActivity().runOnUiThread(new Runnable() { 
            public void run() {
            	initBannerAds();
            }
        
        });	
	}


	/**
	 * Blocks the caller until hide has run on the UI thread.
	 */
	public void unityHide()
	{
		// A one-element array lets the anonymous Runnable set a flag that the waiting thread
		// reads.
		final boolean[] done = { false };
        Runnable r = new Runnable()
        {
        	public void run()
        	{
        		// Here this is r itself, the same monitor the caller waits on. The caller holds it
        		// while posting and wait releases it, so the notify cannot slip in before the
        		// wait.
        		synchronized (this)
        		{
        	        hide();
        			done[0] = true;
        			this.notify();
        		}
        	} 
        };
        synchronized (r)
        {

	        mAppInfo.getActivity().runOnUiThread(r);
	
			try {
				// The loop re-checks the flag, so spurious wakeups do not end the wait early.
				while (!done[0]) {
					r.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
		
	}
	
	

	public boolean unityShow()
	{
		// A one-element list carries show's result back from the UI-thread Runnable.
		final ArrayList<Boolean> retVal = new ArrayList<Boolean>();
		retVal.add(false);
		final boolean[] done = { false };
		
        Runnable r = new Runnable()
        {
        	public void run()
        	{
        		synchronized (this)
        		{
        			retVal.set(0, show());
        			done[0] = true;
        			this.notify();
        		}
        	} 
        };
        synchronized (r)
        {
	        mAppInfo.getActivity().runOnUiThread(r);
	
			try {
				
				while (!done[0]) {
					r.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// If the wait is interrupted, false is returned whatever show does afterwards.
				retVal.set(0, false);
			}		
		}
		
        Log.d(TAG, "unityShow return with " + retVal.get(0).toString());
		return retVal.get(0).booleanValue();
	}
	
	private boolean onlyAdMobIsConfigured()
	{
		return ((BannersImpl)ServiceManager.instance().getBanners()).onlyAdMobIsConfigured();
	}
	
	/**
	 * Unlike the base version, this has no HouseAdsService check. It logs the event name as the
	 * key with TAG as the value.
	 */
	@Override
	public void logAnalytics(String event)
	{
		if (event != null && TAG != null) {
			try {
				JSONObject infoJson = new JSONObject();
				infoJson.put(event, TAG);
				
				ServiceManager.instance().getAnalytics().logEvent(3, "TT Mediation Banner Ads", infoJson, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}	
}
