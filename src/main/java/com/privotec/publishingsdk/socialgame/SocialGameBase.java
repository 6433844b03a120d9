/*
 * Provides a do-nothing social game backend: every action returns false, getUserName returns "",
 * and the other methods have empty bodies. SocialGameServiceImpl keeps it when no store-specific
 * bridge is chosen, and GoogleServiceBridge overrides its methods.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.services.SocialGameDelegate;

import java.util.Map;

public class SocialGameBase {

	public void connect(){
		
	}
	
	public void disConnect(){
		
	}
	
	public void fullConnect(){
		
	}
	
	public String getUserName(){
		return "";
	}
	
	public void init(SocialGameDelegate gSDelegate, Map<String, Object> leaderboard, Map<String, Object> achievement, Activity context) {

	}
		
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public boolean revealAchievement (String achievementName) {
		return false;
	}
	
	public boolean showAchievements() {
		return false;
	}
    
    public boolean showLeaderboards(String leaderboardName) {
    	return false;
    }
	
	/**
	 * The parameter is named percentComplete here, while GoogleServiceBridge treats the same value
	 * as a step count.
	 */
	public boolean submitAchievements(String achievementName, int percentComplete) {
		return false;
	}
	
	public boolean submitScore (String leaderboard, int score) {
		return false;
	}
	
	public boolean unlockAchievement(String achievementName) {
		return false;
	}

}
