package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import standin.Trace;

/**
 * Stand-in for the AdMob SDK (no ad network here): a banner view showing a plain placeholder. A
 * load always succeeds, reported to the listener on the main thread.
 */
public class AdView extends TextView
{
	private AdListener m_listener = new AdListener() {};
	private String m_unitId;

	public AdView(Context context)
	{
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x30, 0x50, 0xa0));
	}

	public void setAdSize(AdSize size)
	{
		int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.height, getResources().getDisplayMetrics());
		setMinimumHeight(height);
		setMinWidth(size.width < 0 ? getResources().getDisplayMetrics().widthPixels : size.width);
	}

	public void setAdUnitId(String unitId)
	{
		m_unitId = unitId;
	}

	public void setAdListener(AdListener listener)
	{
		m_listener = listener;
	}

	/**
	 * Unlike the AdMob SDK, which throws if the ad size or unit id is unset and may report
	 * onAdFailedToLoad, this stub checks neither and always reports a load.
	 */
	public void loadAd(AdRequest request)
	{
		Trace.line("AdView.loadAd(" + m_unitId + ", test devices " + request.testDevices.size() + ")");
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override public void run()
			{
				m_listener.onAdLoaded();
			}
		});
	}

	public void pause()
	{
		Trace.line("AdView.pause(" + m_unitId + ")");
	}

	public void resume()
	{
		Trace.line("AdView.resume(" + m_unitId + ")");
	}

	public void destroy()
	{
		Trace.line("AdView.destroy(" + m_unitId + ")");
	}
}
