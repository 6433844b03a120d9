/*
 * Forwards rewarded-ad queries and requests to the publishing SDK's RewardedAdsService, which it
 * fetches from the ServiceManager singleton on every call. When the manager or service is absent,
 * queries return false and showAd does nothing.
 */
package com.privotec.mobile.acs.services;

import com.google.inject.Singleton;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.RewardedAdsService;

@Singleton
public class RewardedAdsServiceBridge {

	/**
	 * Returns null when no ServiceManager instance exists.
	 */
	private RewardedAdsService getRewardedAdsService() {
		RewardedAdsService rewardedAdsService = null;
		ServiceManager serviceManager = ServiceManager.instance();
		if (serviceManager != null) {
			rewardedAdsService = serviceManager.getRewardedAdsService();
		}
		
		return rewardedAdsService;
	}
	
	public boolean isAdPlaying() {
		boolean res = false;
		RewardedAdsService rewardedAdsService = getRewardedAdsService();
		if (rewardedAdsService != null) {
			res = rewardedAdsService.isAdPlaying();
		}
		
		return res;
	}    	
	
	public boolean isAdReady() {
		boolean res = false;
		RewardedAdsService rewardedAdsService = getRewardedAdsService();
		if (rewardedAdsService != null) {
			res = rewardedAdsService.isAdReady();
		}
		
		return res;
	}
	
	public void showAd() {
		RewardedAdsService rewardedAdsService = getRewardedAdsService();
		if (rewardedAdsService != null) {
			rewardedAdsService.showAd();
		}
	}
}
