package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import standin.Trace;

/**
 * Stand-in for Google Play games services (no game server here): records each achievement's steps
 * and unlocks as trace lines; updates answer status 0.
 */
public class Achievements
{
	public interface UpdateAchievementResult extends Result
	{
	}

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		Games.checkConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
	{
		Games.checkConnected(client);
		Trace.line("Achievements steps " + id + " = " + numSteps);
		return answer();
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		Games.checkConnected(client);
		Trace.line("Achievements unlocked " + id);
		return answer();
	}

	/**
	 * Every update reports success here, even for an achievement id the games services do not know
	 * and would answer with an error status.
	 */
	private static PendingResult<UpdateAchievementResult> answer()
	{
		UpdateAchievementResult result = () -> Status.SUCCESS;
		return new PendingResult<UpdateAchievementResult>(result);
	}
}
