package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services: the stand-in answers at once, so the result is ready when
 * it is handed out.
 */
public class PendingResult<R extends Result>
{
	private final R m_result;

	public PendingResult(R result)
	{
		m_result = result;
	}

	public R await(long time, TimeUnit unit)
	{
		return m_result;
	}
}
