/*
 * Connects to and disconnects from a social game service, gives the user name, shows achievements
 * and leaderboards, and submits scores and achievement steps; each show and submit gives a boolean
 * result.
 */
package com.privotec.publishingsdk.services;

import android.content.Intent;

public interface SocialGameService {
    public void connect();
    public void disConnect();
    public void fullConnect();
    public String getUserName();
    /**
     * Takes an activity result with the same three arguments that Activity.onActivityResult
     * receives.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public boolean revealAchievement(String achievementName);
    public boolean showAchievements();
    public boolean showLeaderboards(String leaderboardName);
    public boolean submitAchievements(String achievementName, int steps);
    public boolean submitScore(String leaderboardName, int score);
    public boolean unlockAchievement(String achievementName);
}
