/*
 * Connects to Tapjoy, shows placement content on request and reports the results to native code
 * through egNative.PostMessage. m_State goes from NONE to CONNECTING in the constructor, then to
 * CONNECTED or DISCONNECTED in the connect callbacks, and triggerEvent and refreshPoints act only
 * when it is CONNECTED. triggerEvent allows one placement at a time in m_PendingPlacement. Every
 * dismissal and failure callback ends it through EndPendingContent, which clears it, refreshes the
 * balance and posts CLOSE or FAILED. Earned currency is posted as TAPJOY_POINTS.
 */
package com.sydatro;

import android.app.Activity;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.util.Timer;
import java.util.TimerTask;

public class egTapjoy implements TJConnectListener, TJPlacementListener, TJEarnedCurrencyListener, TJGetCurrencyBalanceListener {

	private class State
	{
	  private static final int STATE_NONE = 0;
	  private static final int STATE_CONNECTING = 1;
	  private static final int STATE_CONNECTED = 2;
	  private static final int STATE_DISCONNECTED = 3;
	}

	/**
	 * Non-null while a placement request is in progress. While it is set, triggerEvent rejects new
	 * requests, until EndPendingContent clears it.
	 */
	private TJPlacement m_PendingPlacement;

	/**
	 * Created lazily by refreshPoints, then cancelled and set to null by onStop.
	 */
	private Timer m_refreshTimer_5;
	private Timer m_refreshTimer_10;

	/**
	 * Runs on a Timer thread and posts the balance request to the activity's UI thread.
	 */
	private Runnable m_timerCall;

	private static final boolean DEBUG_MODE = egNative.GetDebugMode();

	/**
	 * Written only by the constructor and the two connect callbacks.
	 */
	private int m_State = State.STATE_NONE;

	public egTapjoy(Activity activity, String appID) {

		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::egTapjoy( " + appID + " )");

		try {
			Tapjoy.connect(activity,
				appID,
				TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS,
				this
			);

			Tapjoy.setDebugEnabled(DEBUG_MODE);
			
			m_timerCall = BuildTimerCallMethod(activity, this);

			// If connect or anything before it throws, the state stays NONE and refreshPoints and
			// triggerEvent do nothing.
			m_State = State.STATE_CONNECTING;

		} catch (Exception e) {
			egNative.LogMessage("egTapjoy::egTapjoy(  ) exception thrown:" + e);
		}
	}

	private Runnable BuildTimerCallMethod(final Activity activity, final TJGetCurrencyBalanceListener notifier)
	{
		return new Runnable() {
			public void run() {
	
				if (DEBUG_MODE) egNative.LogMessage("egTapjoy::timer::tick( )");

				Runnable requestBalance = new Runnable() {
					public void run() {
						Tapjoy.getCurrencyBalance(notifier);
					}
				};

				activity.runOnUiThread(requestBalance);
			}
		};	
	}
	
	/**
	 * quantity is 0 after a dismissal and -1 after any failure. The balance refresh is started
	 * before the game is told the result.
	 */
	private void EndPendingContent(TJPlacement placement, boolean successful, int quantity)
	{
	  m_PendingPlacement = null;
	  
	  refreshPoints();
	
	  if (successful)
	  {
	    egNative.PostMessage(egNative.CF_GAME_MESSAGE_TAPJOY_CLOSE, "", quantity);
	  }
	  else
	  {
	    egNative.PostMessage(egNative.CF_GAME_MESSAGE_TAPJOY_FAILED, "", quantity);
	  }
	}

	/**
	 * Requests the balance now and schedules two more requests after 5000 ms and 10000 ms. This
	 * does nothing until onConnectSuccess has run.
	 */
	private void refreshPoints() {
		if (m_State != State.STATE_CONNECTED) {
			if (DEBUG_MODE) egNative.LogMessage("egTapjoy::refreshPoints( ) called, but not connected yet, ignoring.");
			return;
		}

		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::refreshPoints(  )");
		Tapjoy.getCurrencyBalance(this);

		try {
			TimerTask updateBalanceTask = new TimerTask() {
				@Override
				public void run() {
					m_timerCall.run();
				}	    	   
			};

		   // purge only removes cancelled tasks, so a task from an earlier call that has not run
		   // yet still fires. Calling this several times within 5 seconds therefore queues several
		   // refreshes.
		   if (m_refreshTimer_5 == null) {
			   m_refreshTimer_5 = new Timer();
		   }
		   else {
			   m_refreshTimer_5.purge();
		   }

		   // Each task runs once after its delay. The tasks do not repeat.
		   m_refreshTimer_5.schedule(updateBalanceTask, 5000);

			updateBalanceTask = new TimerTask() {
				@Override
				public void run() {
					m_timerCall.run();
				}	    	   
			};

		   if (m_refreshTimer_10 == null) {
			   m_refreshTimer_10 = new Timer();
		   }
		   else {
			   m_refreshTimer_10.purge();
		   }

		   m_refreshTimer_10.schedule(updateBalanceTask, 10000);
		}
		catch (Exception e) {
			egNative.LogMessage("m_tapjoyRefreshTimer.schedule failed, error=" + e);
			e.printStackTrace();
		}
		
	}

	@Override
	public void onConnectFailure() {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onConnectFailure( )");
		m_State = State.STATE_DISCONNECTED;
	}

	@Override
	public void onConnectSuccess() {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onConnectSuccess( )");
		m_State = State.STATE_CONNECTED;

		// The earned-currency listener is registered only after connect succeeds, so no
		// TAPJOY_POINTS message can come before that.
		Tapjoy.setEarnedCurrencyListener(this);
	}

	@Override
	public void onContentDismiss(TJPlacement placement) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onContentDismiss( )");
		EndPendingContent(placement, true, 0);
	}

	@Override
	public void onContentReady(TJPlacement placement) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onContentReady( )");

		// Content is shown only when it is both available and ready. Otherwise the pending
		// placement ends as a failure with -1.
		if (placement != null && placement.isContentAvailable() == true && placement.isContentReady() == true) {
			placement.showContent();
		}
		else {
			EndPendingContent(placement, false, -1);
		}
	}

	@Override
	public void onContentShow(TJPlacement placement) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onContentShow( )");
	}

	@Override
	public void onEarnedCurrency(String money, int amount) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onEarnedCurrency( amount = " + amount + " )");
		egNative.PostMessage(egNative.CF_GAME_MESSAGE_TAPJOY_POINTS, "", amount);
	}

	@Override
	public void onGetCurrencyBalanceResponse(String money, int amount) {
		// Balance responses are only logged. Points reach the game only through onEarnedCurrency.
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onGetCurrencyBalanceResponse( " + money + " = " + amount + " )");
	}

	@Override
	public void onGetCurrencyBalanceResponseFailure(String error) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onGetCurrencyBalanceResponseFailure( " + error + " )"); 
	}

	/**
	 * Purging removes only cancelled tasks, so refreshes that are already scheduled still run
	 * while paused.
	 */
	public void onPause() {
		if (m_refreshTimer_5 != null) m_refreshTimer_5.purge();
		if (m_refreshTimer_10 != null) m_refreshTimer_10.purge();
	}
	
	@Override
	public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onPurchaseRequest( )"); 
	}

	@Override
	public void onRequestFailure(TJPlacement placement, TJError error) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onRequestFailure( error = " + error.toString() + " )"); 
		EndPendingContent(placement, false, -1);
	}

	@Override
	public void onRequestSuccess(TJPlacement placement) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onRequestSuccess( )"); 

		// When content is available, nothing ends here, and onContentReady decides whether to show
		// it or fail.
		if (placement != null && placement.isContentAvailable() == true) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onRequestSuccess( ) -- content is available .. what now?"); 
		}
		else {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onRequestSuccess( ) -- no content here, exitting"); 

		EndPendingContent(placement, false, -1);
		}
	}

	public void onResume() {
		refreshPoints();
	}

	@Override
	public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity) {

		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::onRewardRequest( )"); 
		
		// Reward is handled via onEarnedCurrency();
	}

	public void onStart(Activity activity) {
		Tapjoy.onActivityStart(activity);
	}

	/**
	 * A cancelled Timer cannot schedule again, so the fields are set to null and refreshPoints
	 * builds new timers after the activity restarts.
	 */
	public void onStop(Activity activity) {
		if (m_refreshTimer_5 != null) { m_refreshTimer_5.cancel(); m_refreshTimer_5 = null; }
		if (m_refreshTimer_10 != null) { m_refreshTimer_10.cancel(); m_refreshTimer_10 = null; } 

		Tapjoy.onActivityStop(activity);
	}

	public void triggerEvent(Activity activity, String placement) {
		if (DEBUG_MODE) egNative.LogMessage("egTapjoy::triggerEvent( " + placement + " )"); 
		

		if (DEBUG_MODE) {
		  if (m_PendingPlacement != null) egNative.LogMessage("m_PendingPlacement is not null!"); 
		  if (m_State != State.STATE_CONNECTED) egNative.LogMessage("State is not CONNECTED"); 
		}

		// A rejected request posts FAILED with -1 and leaves the placement already in progress
		// untouched.
		if (m_PendingPlacement != null || m_State != State.STATE_CONNECTED) {
			egNative.PostMessage(egNative.CF_GAME_MESSAGE_TAPJOY_FAILED, "", -1);
			return;
		}

		m_PendingPlacement = new TJPlacement(activity, placement, this);
		m_PendingPlacement.requestContent();
	}
}
