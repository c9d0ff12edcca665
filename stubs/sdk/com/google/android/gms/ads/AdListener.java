package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (no ad network here): the ad callbacks, empty by default.
 */
public abstract class AdListener
{
	public void onAdClosed() {}

	public void onAdFailedToLoad(int errorCode) {}

	public void onAdLoaded() {}
}
