// Stand-in for Google Play Games (play-services-games) entry point Games: no Google server here; its players,
// achievements and leaderboards keep what they are given and hand back intents for the screens GamesScreenActivity shows.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public final class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static final Players Players = new Players();
    public static final Achievements Achievements = new Achievements();
    public static final Leaderboards Leaderboards = new Leaderboards();

    private Games() {
    }
}
