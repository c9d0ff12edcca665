package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: names an API a client is built for.
 */
public final class Api
{
	private final String m_name;

	public Api(String name)
	{
		m_name = name;
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
