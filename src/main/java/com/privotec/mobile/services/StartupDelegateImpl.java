/*
 * Connects the publishing SDK's startup and splash callbacks to the native side. The constructor
 * forces ServiceManager creation and registers this object as the splash delegate. Each callback
 * then sends its event through a fresh PSDKServicesWrapperJni.
 */
package com.privotec.mobile.services;

import android.util.Log;

import com.privotec.mpandroid.MainActivity;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.StartupDelegate;
import com.privotec.publishingsdk.services.SocialGameService;
import com.privotec.publishingsdk.services.SplashDelegate;

public class StartupDelegateImpl implements StartupDelegate, SplashDelegate
{
	private MainActivity mMainActivity;
	
	public StartupDelegateImpl(MainActivity mainActivity)
	{
		mMainActivity = mainActivity;	
		ServiceManager.instance(); //call to force ServiceManager init here
		ServiceManager.setSplashDelegate(this);
	}
	
	@Override
	public void onConfigurationReady()
	{
		// The activity's surface wait comes first, so the native side hears of the configuration
		// only after that call returns.
		mMainActivity.waitForSurfaceCreation();

		PSDKServicesWrapperJni psdkOnConfigurationReadySender = new PSDKServicesWrapperJni();
		psdkOnConfigurationReadySender.onConfigurationReady();
	}
	
	@Override
	public void onPSDKReady()
	{	
		Log.d("TT", "AppFlow: onPSDKready");
		ServiceManager serviceManager = ServiceManager.instance();

		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();

			// The social service connect starts before the native side is told the SDK is ready,
			// and is skipped if the service is absent.
			if (socialGameService != null)
			{
				socialGameService.connect();
			}
		}

		PSDKServicesWrapperJni psdkOnPSDKSender = new PSDKServicesWrapperJni();
		psdkOnPSDKSender.onPSDKReady();
	}
	
	
	@Override
	public void onSplashAdded()
	{
		Log.d("TT", "AppFlow: splash scrren added");

		PSDKServicesWrapperJni psdkOnSplashScreenAdded = new PSDKServicesWrapperJni();
		psdkOnSplashScreenAdded.onSplashScreenAdded();
	}
	
	@Override
	public void onSplashRemoved()
	{
		Log.d("TT", "AppFlow: splash scrren removed");
		
		PSDKServicesWrapperJni psdkOnSplashScreenDone = new PSDKServicesWrapperJni();
		psdkOnSplashScreenDone.onSplashScreenDone();
	}
}
