/*
 * Forwards banner ad calls to the publishing SDK's Banners service. Each method looks up
 * ServiceManager and its Banners object on every call. If either is missing, it falls back to
 * false, 0 or no action instead of failing. getDensity instead reads the screen from the activity
 * stored by init, a static field shared across instances, so init must run before it.
 */
package com.privotec.mobile.services;

import android.util.DisplayMetrics;

import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class PSDKBannersServiceWrapper implements IBannersServiceWrapper
{
	public static Cocos2dxActivity mMainActivity = null;
	
	public void init(Cocos2dxActivity aMainActivity)
	{
		PSDKBannersServiceWrapper.mMainActivity = aMainActivity;
	}

	public boolean show()
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		if (serviceManager != null)
		{
			Banners banners = serviceManager.getBanners();
			
			if (banners != null)
			{				
				result = banners.show();
			}
		}
		
		return result;
	}

	@Override
	public void hide()
	{
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			Banners banners = serviceManager.getBanners();
			
			if (banners != null)
			{	
				banners.hide();
			}
		}
	}

	public boolean isBlockingViewNeeded()
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		if (serviceManager != null)
		{
			Banners banners = serviceManager.getBanners();
			
			if (banners != null)
			{				
				result = banners.isBlockingViewNeeded();
			}
		}
		
		return result;
	}

	public boolean isAlignedToTop()
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			Banners banners = serviceManager.getBanners();
			
			if (banners != null)
			{	
				result = banners.isAlignedToTop();
			}
		}
		
		return result;
	}

	public float getAdHeight()
	{
		// 0 is also the answer when the SDK or its banners are unavailable.
		float result = 0;
		
		ServiceManager serviceManager = ServiceManager.instance();
		if (serviceManager != null)
		{
			Banners banners = serviceManager.getBanners();
			
			if (banners != null)
			{				
				result = banners.getAdHeight();
			}
		}
		
		return result;
	}

	public boolean shouldScaleScene()
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			Banners banners = serviceManager.getBanners();
			
			if (banners != null)
			{	
				result = banners.shouldScaleScene();
			}
		}
		
		return result;
	}
	
	public boolean isActive()
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			Banners banners = serviceManager.getBanners();
			
			if (banners != null)
			{	
				result = banners.isActive();
			}
		}
		
		return result;
	}

	public float getDensity()
	{
		// Density is the ratio of pixels to dp, e.g. 2.0 on a screen where 1 dp spans 2 pixels; it
		// is read from the default display of the stored activity.
		DisplayMetrics metrics = new DisplayMetrics();
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}
	
	public void setLanguage(String lang)
	{
		// Sets the language on the SDK as a whole, not only on banners.
		ServiceManager.instance().setLanguage(lang);
	}
	
}
