package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import standin.Trace;

/**
 * Stand-in for the AdMob SDK (no ad network here): a full-screen ad. A load always succeeds; show
 * shows a loaded ad once, and the user's close is reported on the main thread.
 */
public class InterstitialAd
{
	private final Handler m_main = new Handler(Looper.getMainLooper());
	private AdListener m_listener = new AdListener() {};
	private String m_unitId;
	private boolean m_bLoaded;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String unitId)
	{
		m_unitId = unitId;
	}

	public void setAdListener(AdListener listener)
	{
		m_listener = listener;
	}

	public void loadAd(AdRequest request)
	{
		Trace.line("InterstitialAd.loadAd(" + m_unitId + ")");
		m_main.post(new Runnable()
		{
			@Override public void run()
			{
				m_bLoaded = true;
				m_listener.onAdLoaded();
			}
		});
	}

	public boolean isLoaded()
	{
		return m_bLoaded;
	}

	public void show()
	{
		if (!m_bLoaded)
			return;

		m_bLoaded = false;
		Trace.line("InterstitialAd.show(" + m_unitId + ")");
		m_main.post(new Runnable()
		{
			@Override public void run()
			{
				Trace.line("InterstitialAd closed(" + m_unitId + ")");
				m_listener.onAdClosed();
			}
		});
	}
}
