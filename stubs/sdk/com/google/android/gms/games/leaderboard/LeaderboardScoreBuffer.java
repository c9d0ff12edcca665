package com.google.android.gms.games.leaderboard;

import java.util.List;

/**
 * Stand-in for Google Play games services: the scores a load answered, best first; null past the
 * end.
 */
public final class LeaderboardScoreBuffer
{
	private final List<LeaderboardScore> m_scores;

	LeaderboardScoreBuffer(List<LeaderboardScore> scores)
	{
		m_scores = scores;
	}

	public LeaderboardScore get(int index)
	{
		return (index < m_scores.size()) ? m_scores.get(index) : null;
	}

	public void close()
	{
	}
}
