/*
 * Carries out the SocialGameService interface by forwarding every call to one SocialGameBase. The
 * constructor picks that backend from a store string: a Google Play Games bridge, initialized at
 * once, or the no-op base. Callers therefore use one API, whether or not a real service sits
 * behind it.
 */
package com.privotec.publishingsdk.socialgame;

import android.app.Activity;
import android.content.Intent;

import com.privotec.publishingsdk.services.SocialGameDelegate;
import com.privotec.publishingsdk.services.SocialGameService;

import java.util.Map;

public class SocialGameServiceImpl implements SocialGameService {

	/**
	 * Starts as the no-op base, so the forwarding methods have a target when no bridge is chosen.
	 */
	private SocialGameBase mSocialGame = new SocialGameBase();
	
	public SocialGameServiceImpl(SocialGameDelegate gSDelegate, Map<String, Object> leaderboard, Map<String, Object> achievement, Activity context) {

        // store flavour this build was made for
        String store = "google";
        // With the value set above, the Google bridge is created. A value containing "amazon", or
        // one without "google", keeps the no-op base.
        if (store != null && store.contains("amazon") == false) {
            if (store.contains("google")) {
                mSocialGame = new GoogleServiceBridge();
                // init runs here because the bridge's client stays null until it does.
                mSocialGame.init(gSDelegate, leaderboard, achievement, context);
            }
        }
	}

	@Override
	public void connect() {
		mSocialGame.connect();
		
	}

	@Override
	public void disConnect() {
		mSocialGame.disConnect();
	}
	
	@Override
	public void fullConnect() {
		mSocialGame.fullConnect();
		
	}

	@Override
	public String getUserName() {
		return mSocialGame.getUserName();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mSocialGame.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean revealAchievement(String achievementName) {
		return mSocialGame.revealAchievement(achievementName);
	}

	@Override
	public boolean showAchievements() {
		return mSocialGame.showAchievements();
	}
	
    @Override
    public boolean showLeaderboards(String leaderboardName) {
    	return mSocialGame.showLeaderboards(leaderboardName);	
    }

	@Override
	public boolean submitAchievements(String achievementName, int percentComplete) {
		return mSocialGame.submitAchievements(achievementName, percentComplete);
	}

	@Override
	public boolean submitScore(String leaderboard, int score) {
		return mSocialGame.submitScore(leaderboard, score);
	}

	@Override
	public boolean unlockAchievement(String achievementName) {
		return mSocialGame.unlockAchievement(achievementName);
	}
	
}
