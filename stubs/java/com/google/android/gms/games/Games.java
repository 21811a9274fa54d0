// Stand-in for Google Play Games' Games entry point: the API, its scope, and leaderboards and
// achievements that keep what is submitted.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.HashMap;
import java.util.Map;

public final class Games
{
	public static final Api API = new Api("Games.API");
	public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

	public static final class Leaderboards
	{
		public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";
		public static final Map<String, Long> scores = new HashMap<String, Long>();

		public static void submitScore(GoogleApiClient client, String leaderboardId, long score)
		{
			// Only stored in a shared map, replacing earlier scores; the client is ignored.
			scores.put(leaderboardId, score);
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client)
		{
			return new Intent(ACTION_SHOW_LEADERBOARDS);
		}
	}

	public static final class Achievements
	{
		public static final Map<String, Integer> steps = new HashMap<String, Integer>();

		public static void setSteps(GoogleApiClient client, String achievementId, int numSteps)
		{
			// Overwrites, so steps can fall, unlike Play Games, which never lowers them.
			steps.put(achievementId, numSteps);
		}
	}
}
