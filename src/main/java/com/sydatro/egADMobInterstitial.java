/*
 * Holds one AdMob interstitial for the activity. A prepare command starts a load and a show
 * command displays the ad if it has loaded. Every close of a shown ad starts loading the next one
 * at once.
 */
package com.sydatro;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class egADMobInterstitial extends AdListener
{
	private static final boolean DEBUG_MODE = egNative.GetDebugMode();
	
	public egADMobInterstitial(Activity activity, String id)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egADMobInterstitial::egADMobInterstitial( )");

		m_adInterstitial = new InterstitialAd(activity);
		m_adInterstitial.setAdUnitId(id);
		m_adInterstitial.setAdListener(this);
	}
	
	public void RequestInterstitial()
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egADMobInterstitial::RequestInterstitial( )");
		
		// create a request
		AdRequest.Builder builder = new AdRequest.Builder();
		// The emulator and two fixed device ids receive test ads instead of live ones.
		builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
		builder.addTestDevice("373A3BBDCEC57DE05592D0434CB659FF");
		builder.addTestDevice("785C00BD7F2CA552063D2C84D05F8475");

		// request ads to be loaded
		m_adInterstitial.loadAd(builder.build());
	}

	public void ShowInterstitial()
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egADMobInterstitial::ShowInterstitial( )");

		// A show request that arrives before a load has finished is dropped; nothing queues it for
		// later.
		if (m_adInterstitial.isLoaded() == true)
			m_adInterstitial.show();
	}

   @Override
   public void onAdClosed()
   {
		if (DEBUG_MODE)
			egNative.LogMessage("egADMobInterstitial::onAdClosed( )");
   
      RequestInterstitial();
   }

   InterstitialAd m_adInterstitial;
}
