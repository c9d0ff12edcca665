package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics (no analytics server here): builds hits as maps of fields.
 */
public final class HitBuilders
{
	private HitBuilders() {}

	public static class AppViewBuilder
	{
		public Map<String, String> build()
		{
			Map<String, String> hit = new LinkedHashMap<String, String>();
			// The Analytics SDK keys hits by protocol parameters such as "&t" and "&ec"; these
			// plain key names are this stub's own.
			hit.put("hitType", "screenview");
			return hit;
		}
	}

	public static class EventBuilder
	{
		private final Map<String, String> m_hit = new LinkedHashMap<String, String>();

		public EventBuilder()
		{
			m_hit.put("hitType", "event");
		}

		public EventBuilder setCategory(String category)
		{
			m_hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action)
		{
			m_hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label)
		{
			m_hit.put("label", label);
			return this;
		}

		public Map<String, String> build()
		{
			return new LinkedHashMap<String, String>(m_hit);
		}
	}
}
