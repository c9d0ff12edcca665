package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

import standin.Trace;

/**
 * Stand-in for the Tapjoy SDK (no Tapjoy server here). connect always succeeds, answered later on
 * the main thread, never inside connect. Nothing is earned here, so the balance answered is 0; the
 * earned-currency listener is kept in earnedCurrencyListener, through which a test's award reaches
 * the app.
 */
public final class Tapjoy
{
	public static final String CURRENCY = "points";

	public static TJEarnedCurrencyListener earnedCurrencyListener;

	static final Handler MAIN = new Handler(Looper.getMainLooper());

	private Tapjoy() {}

	public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener)
	{
		Trace.line("Tapjoy.connect(" + sdkKey + ")");
		MAIN.post(new Runnable()
		{
			@Override public void run()
			{
				listener.onConnectSuccess();
			}
		});
	}

	public static void setDebugEnabled(boolean enabled)
	{
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener)
	{
		earnedCurrencyListener = listener;
	}

	public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener)
	{
		MAIN.post(new Runnable()
		{
			@Override public void run()
			{
				listener.onGetCurrencyBalanceResponse(CURRENCY, 0);
			}
		});
	}

	public static void onActivityStart(Activity activity)
	{
		Trace.line("Tapjoy session started");
	}

	public static void onActivityStop(Activity activity)
	{
		Trace.line("Tapjoy session stopped");
	}
}
