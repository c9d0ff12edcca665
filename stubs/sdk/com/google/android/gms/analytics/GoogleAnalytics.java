package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (no analytics server here): makes trackers.
 */
public final class GoogleAnalytics
{
	private static GoogleAnalytics s_instance;

	private GoogleAnalytics() {}

	public static synchronized GoogleAnalytics getInstance(Context context)
	{
		if (s_instance == null)
			s_instance = new GoogleAnalytics();

		return s_instance;
	}

	public Tracker newTracker(String trackingId)
	{
		return new Tracker(trackingId);
	}
}
