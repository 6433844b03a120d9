// Stand-in for Google Play Games' leaderboards API: no server here; it keeps the player's best score on each
// leaderboard and logs each submitted score under the tag "Games".
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesScreenActivity;

import java.util.HashMap;
import java.util.Map;

public class Leaderboards {
    private static final String TAG = "Games";

    private final Map<String, Long> mBestScores = new HashMap<String, Long>();

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        return GamesScreenActivity.intent(client, "leaderboards");
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return GamesScreenActivity.intent(client, "leaderboard " + leaderboardId);
    }

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Long best = mBestScores.get(leaderboardId);
        // Higher always wins here; Play Games leaderboards may rank lower first.
        if (best == null || score > best) {
            mBestScores.put(leaderboardId, score);
        }
        Log.d(TAG, "submitScore: " + leaderboardId + " " + score);
    }
}
