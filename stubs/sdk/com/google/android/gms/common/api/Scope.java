package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services: names an access scope a client asks for.
 */
public final class Scope
{
	private final String m_name;

	public Scope(String name)
	{
		m_name = name;
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
