// Stand-in for Google Play Games' AchievementBuffer: the achievements a load returned.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> mAchievements;

    public AchievementBuffer(List<Achievement> achievements) {
        mAchievements = achievements;
    }

    public Iterator<Achievement> iterator() {
        return mAchievements.iterator();
    }

    /**
     * Unlike Play Games, releases nothing.
     */
    public void close() {
    }
}
