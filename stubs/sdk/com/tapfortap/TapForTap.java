package com.tapfortap;

import android.content.Context;

import standin.Trace;

/**
 * Stand-in for the Tap for Tap ad SDK (no ad network here): sets the publisher up.
 */
public final class TapForTap
{
	private TapForTap() {}

	public static void initialize(Context context, String publisherId)
	{
		Trace.line("TapForTap.initialize(" + publisherId + ")");
	}
}
