package com.google.android.gms.games.leaderboard;

import java.util.List;

/**
 * Stand-in for Google Play games services: the scores a load answered, best first; reading past the
 * end throws.
 */
public final class LeaderboardScoreBuffer
{
	private final List<LeaderboardScore> m_scores;

	LeaderboardScoreBuffer(List<LeaderboardScore> scores)
	{
		m_scores = scores;
	}

	public int getCount()
	{
		return m_scores.size();
	}

	public LeaderboardScore get(int index)
	{
		return m_scores.get(index);
	}

	public void close()
	{
	}
}
