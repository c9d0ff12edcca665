package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.Trace;

/**
 * Stand-in for Google Analytics (no analytics server here): a tracker keeps its fields and sends
 * each hit merged with them, recorded as one trace line.
 */
public class Tracker
{
	private final Map<String, String> m_fields = new LinkedHashMap<String, String>();

	Tracker(String trackingId)
	{
		m_fields.put("trackingId", trackingId);
	}

	public void enableAdvertisingIdCollection(boolean enabled)
	{
		m_fields.put("advertisingId", String.valueOf(enabled));
	}

	public void setScreenName(String screenName)
	{
		m_fields.put("screenName", screenName);
	}

	public void send(Map<String, String> hit)
	{
		Map<String, String> sent = new LinkedHashMap<String, String>(m_fields);
		sent.putAll(hit);
		Trace.line("Analytics hit " + sent);
	}
}
