package com.tapjoy;

import android.content.Context;

import standin.Trace;

/**
 * Stand-in for the Tapjoy SDK (no Tapjoy server here): a request for a named placement finds
 * content, one without a name fails; showing content shows and then dismisses it, all answered on
 * the main thread.
 */
public class TJPlacement
{
	private final String m_name;
	private final TJPlacementListener m_listener;
	private boolean m_bContentReady;

	public TJPlacement(Context context, String name, TJPlacementListener listener)
	{
		m_name = name;
		m_listener = listener;
	}

	public void requestContent()
	{
		Trace.line("TJPlacement.requestContent(" + m_name + ")");
		Tapjoy.MAIN.post(new Runnable()
		{
			@Override public void run()
			{
				if (m_name.isEmpty())
				{
					m_listener.onRequestFailure(TJPlacement.this, new TJError(0, "no placement named"));
					return;
				}

				m_listener.onRequestSuccess(TJPlacement.this);
				m_bContentReady = true;
				m_listener.onContentReady(TJPlacement.this);
			}
		});
	}

	public boolean isContentAvailable()
	{
		return true;
	}

	public boolean isContentReady()
	{
		return m_bContentReady;
	}

	public void showContent()
	{
		Trace.line("TJPlacement.showContent(" + m_name + ")");
		m_bContentReady = false;
		m_listener.onContentShow(this);
		Tapjoy.MAIN.post(new Runnable()
		{
			@Override public void run()
			{
				m_listener.onContentDismiss(TJPlacement.this);
			}
		});
	}
}
