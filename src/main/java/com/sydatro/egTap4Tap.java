/*
 * Wraps the Tap for Tap SDK: the constructor initializes the SDK with a publisher id and then
 * creates one interstitial with this object as its listener, and showFullscreenAD shows that
 * interstitial. None of the listener callbacks does anything.
 */
package com.sydatro;

import android.app.Activity;

import com.tapfortap.Interstitial;
import com.tapfortap.TapForTap;

class egTap4Tap implements Interstitial.InterstitialListener {

	Interstitial m_interstitial;

	public egTap4Tap(Activity activity, String publisherID) {

		// The SDK is initialized before the interstitial is created from it.
		TapForTap.initialize(activity, publisherID);

		m_interstitial = Interstitial.create(activity, this);
	}

	// required callbacks
	@Override
	public void interstitialOnDismiss(Interstitial interstitial) {}
	@Override
	public void interstitialOnFail(Interstitial interstitial, String reason, Throwable error) {}
	@Override
	public void interstitialOnReceive(Interstitial interstitial) {}
	@Override
	public void interstitialOnShow(Interstitial interstitial) {}
	@Override
	public void interstitialOnTap(Interstitial interstitial) {}
	// end of required callbacks

	public void showFullscreenAD() {
		m_interstitial.show();
	}
}
