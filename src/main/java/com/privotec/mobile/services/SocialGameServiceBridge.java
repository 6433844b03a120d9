/*
 * Exposes the publishing SDK's social game service through plain calls: connection, achievements,
 * leaderboards, scores and the player name. Each method fetches ServiceManager and its
 * SocialGameService anew, so it reflects whatever service exists at that moment. When either is
 * missing, it does nothing and returns false or an empty string. The boolean results are whatever
 * the SDK reports for the request.
 */
package com.privotec.mobile.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.SocialGameService;

@Singleton
public class SocialGameServiceBridge
{
	public SocialGameServiceBridge()
	{
	}

	/**
	 * Calls fullConnect, unlike the connect that StartupDelegateImpl issues once the SDK is ready;
	 * the outcome is not reported back here.
	 */
	public void fullConnect()
	{
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				socialGameService.fullConnect();
			}
		}
	}

	public boolean unlockAchievement(String aAchievementHandle)
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				result = socialGameService.unlockAchievement(aAchievementHandle);
			}
		}
		
		return result;
	}
	
	/**
	 * Only passes the handle along; false also stands for an unavailable SDK.
	 */
	public boolean revealAchievement(String aAchievementHandle)
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				result = socialGameService.revealAchievement(aAchievementHandle);
			}
		}
		
		return result;
	}
	
	public boolean submitScore(String aLeaderboardHandle, int aScore)
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				result = socialGameService.submitScore(aLeaderboardHandle, aScore);
			}
		}
		
		return result;
	}
	
	/**
	 * The second argument is the completion percentage of the named achievement, e.g. 50 for
	 * halfway, passed on without a range check.
	 */
	public boolean submitAchievements(String aAchievementHandle, int aCompletedPercentage)
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				result = socialGameService.submitAchievements(aAchievementHandle, aCompletedPercentage);
			}
		}
		
		return result;
	}
	
	/**
	 * The handle selects which leaderboard to show and is passed as is.
	 */
	public boolean showLeaderboards(String aLeaderboardHandle)
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				result = socialGameService.showLeaderboards(aLeaderboardHandle);
			}
		}
		
		return result;
	}
	
	public boolean showAchievements()
	{
		boolean result = false;
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				result = socialGameService.showAchievements();
			}
		}
		
		return result;
	}
	
	public String getUserName()
	{
		// The empty string is only the fallback for a missing SDK or service; a null from the
		// service is returned unchanged.
		String result = "";
		
		ServiceManager serviceManager = ServiceManager.instance();
		
		if (serviceManager != null)
		{
			SocialGameService socialGameService = serviceManager.getSocialGameService();
			
			if (socialGameService != null)
			{	
				result = socialGameService.getUserName();
			}
		}
		
		return result;
	}
}
