package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Trace;

/**
 * Stand-in for Google Play games services (no game server here): keeps the signed-in player's
 * best score on each board in memory and answers loads from it. The player is the only one, so
 * the public and the social top score are the player's own.
 */
public class Leaderboards
{
	public interface LoadScoresResult extends Result
	{
		LeaderboardScoreBuffer getScores();
	}

	public interface LoadPlayerScoreResult extends Result
	{
		LeaderboardScore getScore();
	}

	private final Map<String, Long> m_best = new HashMap<String, Long>();

	public Intent getAllLeaderboardsIntent(GoogleApiClient client)
	{
		Games.checkConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId)
	{
		Games.checkConnected(client);
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARD").putExtra("leaderboard_id", leaderboardId);
	}

	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score)
	{
		Games.checkConnected(client);
		Long best = m_best.get(leaderboardId);

		// A higher score always wins here, whereas the services follow each board's order, and a
		// board may rank lower scores first.
		if ((best == null) || (score > best))
			m_best.put(leaderboardId, score);

		Trace.line("Leaderboards submitted " + leaderboardId + " = " + score);
	}

	/**
	 * The span and collection arguments are ignored here, so every time span and collection answer
	 * with the same single best score.
	 */
	public synchronized PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults)
	{
		Games.checkConnected(client);
		final List<LeaderboardScore> scores = new ArrayList<LeaderboardScore>();
		LeaderboardScore best = bestScore(leaderboardId);

		if ((best != null) && (maxResults > 0))
			scores.add(best);

		LoadScoresResult result = new LoadScoresResult()
		{
			@Override public LeaderboardScoreBuffer getScores()
			{
				return new LeaderboardScoreBuffer(scores);
			}

			@Override public Status getStatus()
			{
				return Status.SUCCESS;
			}
		};
		return new PendingResult<LoadScoresResult>(result);
	}

	public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection)
	{
		Games.checkConnected(client);
		final LeaderboardScore best = bestScore(leaderboardId);

		LoadPlayerScoreResult result = new LoadPlayerScoreResult()
		{
			@Override public LeaderboardScore getScore()
			{
				return best;
			}

			@Override public Status getStatus()
			{
				return Status.SUCCESS;
			}
		};
		return new PendingResult<LoadPlayerScoreResult>(result);
	}

	private LeaderboardScore bestScore(String leaderboardId)
	{
		Long best = m_best.get(leaderboardId);
		return (best == null) ? null : new LeaderboardScore(best);
	}
}
