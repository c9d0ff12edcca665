package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.Trace;

/**
 * Stand-in for Google Play games services (no game server here): keeps each achievement's steps
 * and unlocks in memory; updates answer status 0.
 */
public class Achievements
{
	public interface UpdateAchievementResult extends Result
	{
	}

	private final Map<String, Integer> m_steps = new HashMap<String, Integer>();
	private final Set<String> m_unlocked = new HashSet<String>();

	public Intent getAchievementsIntent(GoogleApiClient client)
	{
		Games.checkConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	public synchronized PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps)
	{
		Games.checkConnected(client);
		m_steps.put(id, numSteps);
		Trace.line("Achievements steps " + id + " = " + numSteps);
		return answer();
	}

	public synchronized PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id)
	{
		Games.checkConnected(client);
		m_unlocked.add(id);
		Trace.line("Achievements unlocked " + id);
		return answer();
	}

	private static PendingResult<UpdateAchievementResult> answer()
	{
		UpdateAchievementResult result = () -> Status.SUCCESS;
		return new PendingResult<UpdateAchievementResult>(result);
	}
}
