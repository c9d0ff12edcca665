package com.google.android.gms.games.leaderboard;

/**
 * Stand-in for Google Play games services: one score on a leaderboard.
 */
public final class LeaderboardScore
{
	private final long m_rawScore;

	LeaderboardScore(long rawScore)
	{
		m_rawScore = rawScore;
	}

	public long getRawScore()
	{
		return m_rawScore;
	}
}
