// Stand-in for Google Play Games (not part of this project; no game server is rebuilt): one local
// player, whose display name is the system property gms.playerName (default "Player"); scores,
// achievements and saved games are kept in memory for the process. A call on a client that is not
// connected throws IllegalStateException, or gives a failed status where the call has a result.
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.HashSet;

public final class Games
{
    public static final Api API = new Api();

    public static final Snapshots Snapshots = new Snapshots();

    static void checkConnected(GoogleApiClient client)
    {
        if (!client.hasConnectedApi(API))
            throw new IllegalStateException("GoogleApiClient is not connected");
    }

    public static final class Players
    {
        public static Player getCurrentPlayer(GoogleApiClient client)
        {
            checkConnected(client);
            return new Player(System.getProperty("gms.playerName", "Player"));
        }
    }

    public static final class Leaderboards
    {
        private static final HashMap<String, Long> bestScores = new HashMap<>();

        // Keeps the best score of each leaderboard.
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score)
        {
            checkConnected(client);
            synchronized (bestScores)
            {
                bestScores.merge(leaderboardId, score, Math::max);
                Log.i("Games", "score " + score + " on " + leaderboardId + ", best " + bestScores.get(leaderboardId));
            }
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
        {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId);
        }
    }

    public static final class Achievements
    {
        private static final HashSet<String> unlocked = new HashSet<>();

        public static void unlock(GoogleApiClient client, String id)
        {
            checkConnected(client);
            synchronized (unlocked)
            {
                if (unlocked.add(id))
                    Log.i("Games", "achievement " + id + " unlocked");
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client)
        {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }
    }
}
