// Stand-in for Google Play Games' Achievement: one of the player's achievements.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    String getAchievementId();

    int getType();

    int getCurrentSteps();
}
