package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: a call's status code, 0 for success.
 */
public final class Status
{
	public static final Status SUCCESS = new Status(0);

	private final int m_statusCode;

	public Status(int statusCode)
	{
		m_statusCode = statusCode;
	}

	public int getStatusCode()
	{
		return m_statusCode;
	}

	public boolean isSuccess()
	{
		return m_statusCode == 0;
	}
}
