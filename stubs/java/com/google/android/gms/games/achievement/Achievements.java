// Stand-in for Google Play Games' achievements API: no server here; it keeps the player's achievements (revealed,
// unlocked, incremented: an incremented one is incremental) and logs each under the tag "Games".
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.GamesScreenActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Any id is kept on first use, and load lists only the ids used so far, unlike Play Games, which
 * knows only the game's defined achievements and loads all of them.
 */
public class Achievements {
    private static final String TAG = "Games";

    public interface LoadAchievementsResult {
        AchievementBuffer getAchievements();
    }

    private static class Kept implements Achievement {
        private final String mId;
        private int mType = TYPE_STANDARD;
        private int mSteps;
        private boolean mUnlocked;

        Kept(String id) {
            mId = id;
        }

        public String getAchievementId() {
            return mId;
        }

        public int getType() {
            return mType;
        }

        public int getCurrentSteps() {
            return mSteps;
        }
    }

    private final Map<String, Kept> mKept = new LinkedHashMap<String, Kept>();

    private synchronized Kept kept(String id) {
        Kept achievement = mKept.get(id);
        if (achievement == null) {
            achievement = new Kept(id);
            mKept.put(id, achievement);
        }
        return achievement;
    }

    public void reveal(GoogleApiClient client, String id) {
        kept(id);
        Log.d(TAG, "reveal: " + id);
    }

    public void unlock(GoogleApiClient client, String id) {
        kept(id).mUnlocked = true;
        Log.d(TAG, "unlock: " + id);
    }

    /**
     * There is no step total here, so an increment never unlocks.
     */
    public void increment(GoogleApiClient client, String id, int numSteps) {
        Kept achievement = kept(id);
        achievement.mType = Achievement.TYPE_INCREMENTAL;
        achievement.mSteps += numSteps;
        Log.d(TAG, "increment: " + id + " to " + achievement.mSteps);
    }

    public synchronized PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        final List<Achievement> achievements = new ArrayList<Achievement>(mKept.values());
        return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult() {
            public AchievementBuffer getAchievements() {
                return new AchievementBuffer(achievements);
            }
        });
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return GamesScreenActivity.intent(client, "achievements");
    }
}
