package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdMob SDK (no ad network here): an ad request and the test devices it names.
 */
public final class AdRequest
{
	public static final String DEVICE_ID_EMULATOR = "emulator";

	final List<String> testDevices;

	AdRequest(List<String> testDevices)
	{
		this.testDevices = testDevices;
	}

	public static final class Builder
	{
		private final List<String> m_testDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId)
		{
			m_testDevices.add(deviceId);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(new ArrayList<String>(m_testDevices));
		}
	}
}
