/*
 * Base class shared by all banner sources. initialize stores the delegate, config, app info,
 * blocking view and container that subclasses use. Subclasses build their views in initBannerAds
 * and implement show, hide, loading and configuration. adAdViewToLayout places an ad view at the
 * top or bottom centre of the container, adding the blocking view first when it is enabled, and
 * moves to the UI thread when needed. logAnalytics reports banner events, and createAdsProvider
 * builds a provider by reflection from a class name.
 */
package com.privotec.publishingsdk.banners;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.Utils;
import com.privotec.publishingsdk.services.AdsProviders;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdsService {
	
	protected boolean mShown;
	protected boolean mAdReady;
	protected BannersInternalDelegate mDelegate;
	protected BannersConfiguration  mConfig; 
	protected String TAG; 
	/**
	 * Created on the first attach that shows the blocking view, then reused on later attaches.
	 */
	private ViewGroup.MarginLayoutParams mBlockingViewParams;
	protected PublishingSDKAppInfo mAppInfo;
	protected BlockingView mBlockingView;
	protected ViewGroup mAdContainerLayout;
	/**
	 * A shared array whose element 0 is read by subclasses as the connectivity state.
	 */
	protected boolean[] mConnectivity;
	protected String mAdkey;
	  

	/**
	 * An empty hook that subclasses override to create their ad views.
	 */
	protected void initBannerAds()
	{
		
	}
	
	public void initialize(BannersInternalDelegate delegate, BannersConfiguration config, PublishingSDKAppInfo appInfo, BlockingView blockingView, ViewGroup adContainerLayout)
	{
		mShown = false;
		mDelegate = delegate;
		mConfig = config;
		mAppInfo = appInfo;
		mBlockingView = blockingView;
		mAdContainerLayout = adContainerLayout;

	}

	public abstract boolean show();
	public abstract void hide();
	public abstract boolean loadAd();
	public abstract void reloadConfiguration();
	public abstract void requestNewAd();
	
	
	public String getName()
	{
		return TAG;
	}
	
	public boolean isReady()
	{
		return mAdReady;
	}

    public BlockingView getBlockingView()
	{
		return mBlockingView;
	}

	  
	/**
	 * On the main thread this returns the real result. Otherwise it posts the work and returns
	 * true at once, so the caller sees success even if attaching later fails.
	 */
	protected boolean adAdViewToLayout(final View adView, final int width, final int height)
	{

		if (Looper.getMainLooper().getThread() == Thread.currentThread())
		{
			return adAdViewToLayoutOnUiThread(adView, width, height);
		}
		else
		{
			mAppInfo.getActivity().runOnUiThread(new Runnable() { 
			    public void run() {
					adAdViewToLayoutOnUiThread(adView, width, height);
			    }
			});
			return true;
		}
	}
	
	protected boolean adAdViewToLayoutOnUiThread(View adView, int width, int height)
	{
		try {
			// Converts dp to pixels with the screen density, for example 50 dp at density 2.0
			// gives 100 px.
			int h = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, mAppInfo.getActivity().getResources().getDisplayMetrics());
			int w = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, mAppInfo.getActivity().getResources().getDisplayMetrics());

			if (mAdContainerLayout == null) 
			{
				return false;
			}
			
			ViewGroup.MarginLayoutParams params = null;
			
			// For a RelativeLayout, the view is aligned to the parent's top when showAdsAtTop is
			// set (default bottom) and centred horizontally.
			if (mAdContainerLayout instanceof RelativeLayout)
			{
				params = new RelativeLayout.LayoutParams(w, h);
				if (mConfig.getBool("showAdsAtTop", false))
					((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_TOP);
				else 
					((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					
				((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.CENTER_HORIZONTAL);
			}
			// For a FrameLayout, the vertical gravity is combined with horizontal centring, for
			// example BOTTOM | CENTER_HORIZONTAL.
			if (mAdContainerLayout instanceof FrameLayout)
			{
				params = new FrameLayout.LayoutParams(w, h);
				if (mConfig.getBool("showAdsAtTop", false))
					((FrameLayout.LayoutParams)params).gravity = Gravity.TOP;
				else 
					((FrameLayout.LayoutParams)params).gravity = Gravity.BOTTOM;
				((FrameLayout.LayoutParams)params).gravity |= Gravity.CENTER_HORIZONTAL;
				
			}
			
			// Any other container gets full width and wrap-content height, and the computed w and
			// h are ignored.
			if(params == null)
				params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// The blocking view is added before the ad view, so the ad view comes later in child
			// order.
			if (mBlockingView.showBlockingAdsView())
			{
				if (mBlockingViewParams == null)
				{
					mBlockingViewParams =  mBlockingView.getLayoutParams(mAppInfo.getActivity(), true);
				}
				// Both parent checks stop a view being added twice, since addView throws for a
				// view that already has a parent.
				if (mBlockingView.getParent() == null) {
	                mAdContainerLayout.addView(mBlockingView, mBlockingViewParams);
	            }		
			}

	        // An ad view that is already attached is left as it is, and true is still returned.
	        if (adView.getParent() == null) 
	        {
	    		mAdContainerLayout.addView(adView, params);
	    		if (!Utils.isKindle())
	    		{
	    			// Sets alpha to 0.99 on every device except Kindle.
	    			adView.setAlpha((float) 0.99);
	    		}
	    			
	    	}
		} catch (Exception e) {
			Log.e(TAG, "adAdViewToLayoutOnUiThread exception " + e.getMessage());
			return false;
		}
		
		
		return true;
	}
	
	public void logAnalytics(String event)
	{
		// House ads are excluded from analytics.
		if (event != null && TAG != null && !(this instanceof HouseAdsService)) {
			try {
				JSONObject infoJson = new JSONObject();
				infoJson.put(event, TAG);
				
				ServiceManager.instance().getAnalytics().logEvent(3, "TT Mediation Banner Ads", infoJson, false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * className must name a class with a constructor taking (Activity, String, String). Each
	 * reflection failure is logged and returns null.
	 */
	protected AdsProviders createAdsProvider(String className, Activity activity, String adUnitId, String orientation)
	{
		AdsProviders retVal = null;
		Class aclass = null;
		try
		{
			aclass = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.e(TAG, methodName + ", ClassNotFoundException: " + e.getMessage());
			return null;
		}
		Constructor ctor = null;
		try
		{
			ctor = aclass.getDeclaredConstructor(new Class[] { Activity.class , String.class, String.class});
			// setAccessible lets non-public constructors be used as well.
			ctor.setAccessible(true);
		}
		catch (NoSuchMethodException e)
		{
			String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.e(TAG, methodName + ", NoSuchMethodException: " + e.getMessage());
			return null;
		}
		catch (SecurityException e)
		{
			String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.e(TAG, methodName + ", SecurityException: " + e.getMessage());
			return null;
		}

		try
		{
			// Arguments go in the order activity, adUnitId, orientation, matching the constructor
			// signature looked up above.
			retVal = (AdsProviders)ctor.newInstance(new Object[] { activity, adUnitId, orientation });
		}
		catch (IllegalArgumentException e)
		{
			String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.e(TAG, methodName + ", IllegalArgumentException: " + e.getMessage());
			return null;
		}
		catch (InvocationTargetException e)
		{
			String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.e(TAG, methodName + ", InvocationTargetException: " + e.getMessage());
			return null;
		}
		catch (InstantiationException e)
		{
			String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.e(TAG, methodName + ", InstantiationException: " + e.getMessage());
			return null;
		}
		catch (IllegalAccessException e)
		{
			String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
			Log.e(TAG, methodName + ", InstantiationException: " + e.getMessage());
			return null;
		}
		return retVal;
	}
	
}
