package com.tapfortap;

import android.content.Context;

import standin.Trace;

/**
 * Stand-in for the Tap for Tap ad SDK (no ad network here): a full-screen ad that shows and is
 * dismissed.
 */
public class Interstitial
{
	public interface InterstitialListener
	{
		void interstitialOnReceive(Interstitial interstitial);

		void interstitialOnFail(Interstitial interstitial, String reason, Throwable error);

		void interstitialOnShow(Interstitial interstitial);

		void interstitialOnTap(Interstitial interstitial);

		void interstitialOnDismiss(Interstitial interstitial);
	}

	private final InterstitialListener m_listener;

	private Interstitial(InterstitialListener listener)
	{
		m_listener = listener;
	}

	public static Interstitial create(Context context, InterstitialListener listener)
	{
		return new Interstitial(listener);
	}

	public void show()
	{
		Trace.line("TapForTap interstitial shown");
		m_listener.interstitialOnShow(this);
		m_listener.interstitialOnDismiss(this);
	}
}
