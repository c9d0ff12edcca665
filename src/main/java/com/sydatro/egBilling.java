/*
 * Connects the game to the in-app billing service and turns purchase and restore requests into
 * posted game messages. The constructor binds to the service, and
 * onServiceConnected/onServiceDisconnected set and clear m_Service, the one piece of state shared
 * with the worker threads. Purchases and restores run on background threads. A purchase that needs
 * user interaction goes through startIntentSenderForResult, and the host activity must forward its
 * onActivityResult here so the result reaches onBuyEntitlementResult or onBuyConsumableResult.
 * Consumables are consumed after a successful buy and also just before each new buy, so the same
 * item can be bought again.
 */
package com.sydatro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class egBilling implements ServiceConnection
{
	/**
	 * API version passed to every getBuyIntent, getPurchases and consumePurchase call in this
	 * class.
	 */
	private static final int IAP_VERSION = 3;
	/**
	 * Consumables and entitlements share this item type; they differ only in whether this class
	 * consumes them after purchase.
	 */
	private static final String IAP_PURCHASE_TYPE = "inapp";
	
	// billing response codes
	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
	
	/**
	 * Read once when the class loads; it gates only the verbose logs, while failure logs are
	 * always written.
	 */
	private static final boolean DEBUG_MODE = egNative.GetDebugMode();
	
	/**
	 * Null until the asynchronous bind completes and null again after a disconnect; the purchase
	 * entry points check it before starting a thread, and worker threads then read it.
	 */
	private IInAppBillingService m_Service;
	
	public egBilling(Activity activity)
	{
		// Binding is asynchronous, so a purchase requested right after construction finds
		// m_Service null and is reported as failed.
		prepareBilling(activity);
	}
	
	// ===================================================================
	// Native-specific functions
	
	private void onItemRestored(String item_id)
	{
		egNative.LogMessage("egBilling::onItemRestored( " + item_id + ")");
		
		// Post a message that we have restored something
		egNative.PostMessage(egNative.CF_GAME_MESSAGE_IAP_RESTORED, item_id, 0);
	}

	private void onRestoreOver()
	{
		egNative.LogMessage("egBilling::onRestoreOver( )");
		
		// Post a message that restoring is over
		egNative.PostMessage(egNative.CF_GAME_MESSAGE_IAP_RESTORING_OVER, "", 0);
	}
	
	/**
	 * Returns false so callers can write "return OnPurchaseFailed()" and pass the failure through
	 * as their own result.
	 */
	private boolean OnPurchaseFailed()
	{
		egNative.LogMessage("egBilling::OnPurchaseFailed( )");
		
		// Post a message that the purchase failed
		egNative.PostMessage(egNative.CF_GAME_MESSAGE_IAP_FAILED, "", 0);
		
		return false;
	}
	
	/**
	 * Returns true so the purchase paths can return it directly as a success result.
	 */
	private boolean onItemBought(String item_id)
	{
		egNative.LogMessage("egBilling::onItemBuySuccess( " + item_id + ")");
		
		// Post item bought message
		egNative.PostMessage(egNative.CF_GAME_MESSAGE_IAP_SUCCEEDED, item_id, 0);
		
		return true;
	}
	
	// ===================================================================
	// Billing provider related methods

	public void prepareBilling(Activity activity)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::prepareBilling( )");
		
		try
		{
			// The explicit package makes the intent resolve only to the store's service; the
			// platform rejects implicit service intents from newer API levels on.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			
			// This object is the connection, so shutdownBilling must be called on the same
			// instance to unbind it.
			activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		}
		catch (Exception e)
		{
			egNative.LogMessage("egBilling::prepareBilling( ) failed, error = " + e);
		}
	}
	
	public void shutdownBilling(Activity activity)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::shutdownBilling( )");
		
		try
		{
			// unbindService throws when this connection was never bound, for example when
			// prepareBilling failed; the catch turns that into a log line.
			activity.unbindService(this);
		}
		catch (Exception e)
		{
			egNative.LogMessage("egBilling::shutdownBilling( ) failed, error = " + e);
		}
	}
	
	public boolean purchaseEntitlement(final Activity activity, final String product_id)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::purchaseEntitlement(" + product_id + ")");
		
		// The check happens on the caller's thread before any work starts; a true return only
		// means the request was started, and the real outcome arrives later as a posted message.
		if (m_Service == null)
		{
			return OnPurchaseFailed();
		}
		
		// Service calls are remote binder calls that may block, so they run off the caller's
		// thread.
		new Thread()
		{
			public void run()
			{
				try
				{
					doPurchaseEntitlement(activity, product_id);
				}
				catch (Exception e)
				{
					// Any exception from the purchase path still posts a failure, so the game
					// always receives an outcome for the request.
					OnPurchaseFailed();
					egNative.LogMessage("egBilling::purchaseEntitlement(" + product_id + ") failed, exception=" + e);
					e.printStackTrace();
				}
			}
		}.start();
		
		return true;
	}
	
	public boolean purchaseConsumable(final Activity activity, final String product_id)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::purchaseConsumable(" + product_id + ")");
		
		if (m_Service == null)
		{
			return OnPurchaseFailed();
		}
		
		new Thread()
		{
			public void run()
			{
				try
				{
					doPurchaseConsumable(activity, product_id);
				}
				catch (Exception e)
				{
					OnPurchaseFailed();
					egNative.LogMessage("egBilling::purchaseConsumable(" + product_id + ") failed, exception=" + e);
					e.printStackTrace();
				}
			}
		}.start();
		
		return true;
	}
	
	public void restorePurchases(final Activity activity)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::restorePurchases( )");
		
		// Unlike the purchase entry points, this does not check m_Service first; any exception,
		// including one from a missing service, is caught below.
		new Thread()
		{
			public void run()
			{
				try
				{
					doRestorePurchases(activity);
					// Posted after all pages of owned items have been reported, and also on the
					// exception path, so the game always sees restoring end.
					onRestoreOver();
				}
				catch (Exception e)
				{
					onRestoreOver();
					egNative.LogMessage("egBilling::restorePurchases( ) error:" + e);
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	// ===================================================================
	// ServiceConnection interface implementation
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::onServiceConnected( )");

		// Wraps the raw binder in the service interface proxy; from here on purchase requests are
		// accepted.
		m_Service = IInAppBillingService.Stub.asInterface(service);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::onServiceDisconnected( )");
		
		// Later purchase requests fail at once until the service connects again.
		m_Service = null;
	}
	
	// ===================================================================
	// Code for Activity.onActivityResult()
	
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// consumable purchase request
		if (requestCode == egApplication.REQUEST_ID_PURCHASE_CONSUMABLE)
		{
			// Request codes match those passed to startIntentSenderForResult in the purchase
			// methods; other codes are ignored, so the host can forward every result here.
			onBuyConsumableResult(activity, resultCode, data);
		}
		
		// entitlement purchase request
		if (requestCode == egApplication.REQUEST_ID_PURCHASE_ENTITLEMENT)
		{
			onBuyEntitlementResult(activity, resultCode, data);
		}
	}
	
	// ===================================================================
	// Internals
	
	private void onBuyEntitlementResult(Activity activity, int resultCode, Intent data)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::onBuyEntitlementResult( )");
		
		try
		{
			// Every result other than RESULT_OK, user cancellation included, is reported as a
			// failure.
			if (resultCode == Activity.RESULT_OK)
			{
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				
				if (DEBUG_MODE)
					egNative.LogMessage("egBilling::onBuyEntitlementResult( ) -- INAPP_PURCHASE_DATA = " + purchaseData);
				
				// A missing data intent or JSON without productId throws, and the catch block
				// reports a failure instead.
				final JSONObject o = new JSONObject(purchaseData);
				final String sku = o.getString("productId");
				
				onItemBought(sku);
			}
			else
			{
				OnPurchaseFailed();
			}
		}
		catch (Exception e)
		{
			egNative.LogMessage("onBuyEntitlementResult error:" + e);
			e.printStackTrace();
			
			OnPurchaseFailed();
		}
	}
	
	private void onBuyConsumableResult(Activity activity, int resultCode, Intent data)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::onBuyConsumableResult( )");
		
		try
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				
				if (DEBUG_MODE)
					egNative.LogMessage("egBilling::onBuyConsumableResult( ) -- INAPP_PURCHASE_DATA = " + purchaseData);
				
				JSONObject o = new JSONObject(purchaseData);
				String sku = o.getString("productId");
				// The token identifies this specific purchase and is what consumePurchase needs.
				String purchaseToken = o.getString("purchaseToken");
				
				// Success is posted before consuming; the consume runs on its own thread and its
				// failure is only logged, and the pre-consume in doPurchaseConsumable later picks
				// up such an item.
				onItemBought(sku);
				
				doConsumeProduct(activity, purchaseToken, sku);
			}
			else
			{
				OnPurchaseFailed();
			}
		}
		catch (Exception e)
		{
			egNative.LogMessage("onBuyConsumableResult error:" + e);
			e.printStackTrace();
			
			OnPurchaseFailed();
		}
	}
	
	private void doConsumeProduct(final Activity activity, final String purchaseToken, final String product_id)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::doConsumeProduct( " + purchaseToken + " , "  + product_id  + " )");
			
			// When the service has disconnected, the consume is skipped without a message.
			if (m_Service != null)
			{
				new Thread()
				{
					public void run()
					{
						try
						{
							// Runs on a new thread because this is a blocking remote call and this
							// method is reached from the activity result callback.
							m_Service.consumePurchase(IAP_VERSION, activity.getPackageName(), purchaseToken);
						}
						catch (Exception e)
						{
							egNative.LogMessage("egBilling::doConsumeProduct( " + purchaseToken + " , "  + product_id  + " ) error:" + e);
							e.printStackTrace();
						}
					}
				}
				.start();
			}
	}
	
	private boolean doPurchaseEntitlement(Activity activity, String sku) throws RemoteException, SendIntentException, JSONException
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::doPurchaseEntitlement( " + sku + ")");
		
		// The last argument is the developer payload; the SKU itself is sent there.
		Bundle buyIntentBundle = m_Service.getBuyIntent(IAP_VERSION, activity.getPackageName(), sku, IAP_PURCHASE_TYPE, sku);
		
		if (DEBUG_MODE)
			egNative.LogMessage("getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt("RESPONSE_CODE"));
		
		switch (buyIntentBundle.getInt("RESPONSE_CODE"))
		{
		case BILLING_RESPONSE_RESULT_OK:
		{
			// start the purchase flow, result arrives in onActivityResult()
			Intent fillInIntent = new Intent();
			PendingIntent pendingBuyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The purchase UI starts here; its outcome arrives later in onActivityResult under
			// this request code, which routes it to onBuyEntitlementResult.
			activity.startIntentSenderForResult(
					pendingBuyIntent.getIntentSender(),
					egApplication.REQUEST_ID_PURCHASE_ENTITLEMENT,
					fillInIntent,
					0 /* flags */,
					0, 0 /*extraFlags*/);
			
			return true;
		}

		// An owned entitlement is reported as bought without showing any purchase UI.
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return onItemBought( sku );
		
		default:
			// Every other response, such as user cancellation, unavailable item or developer
			// error, posts a failure.
			return OnPurchaseFailed();
		}
	}
	
	private boolean doPurchaseConsumable(Activity activity, String sku) throws RemoteException, SendIntentException, JSONException
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::doPurchaseConsumable( " + sku + ")");
			
			// always try to consume it first when purchasing!
		egNative.LogMessage("egBilling::trying to consume first .. ");
		
		// the result is only logged
		egNative.LogMessage("egBilling::trying to consume, resulted in " + doConsumePurchaseBySKU(activity, sku));
		// The earlier consume clears any owned, unconsumed copy so this call does not answer
		// ITEM_ALREADY_OWNED; a RemoteException from it aborts the purchase and the calling thread
		// reports a failure.
		Bundle buyIntentBundle = m_Service.getBuyIntent(IAP_VERSION, activity.getPackageName(), sku, IAP_PURCHASE_TYPE, sku);
		
		if (DEBUG_MODE)
			egNative.LogMessage("getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt("RESPONSE_CODE"));
		
		switch (buyIntentBundle.getInt("RESPONSE_CODE"))
		{
		case BILLING_RESPONSE_RESULT_OK:
			// start the purchase flow, result arrives in onActivityResult()
			Intent fillInIntent = new Intent();
			PendingIntent pendingBuyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			activity.startIntentSenderForResult(
					pendingBuyIntent.getIntentSender(),
					egApplication.REQUEST_ID_PURCHASE_CONSUMABLE,
					fillInIntent,
					0 /* flags */,
					0, 0 /*extraFlags*/);
			return true;
			
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: {
			if (DEBUG_MODE)
				egNative.LogMessage("egBilling::doPurchaseConsumable( " + sku + " ) -- BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, consuming .. ");
			
			// If the item is still owned after the pre-consume, it is consumed again and credited
			// as bought without a new purchase flow.
			doConsumePurchaseBySKU(activity, sku);
			return onItemBought( sku );
		}
		
		default:
			return OnPurchaseFailed();
		}
	}

	private void doRestorePurchases(Activity activity) throws RemoteException
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::doRestorePurchases( )");
			
			// A null token asks for the first page of owned items.
			String continuation_token = null;
		
		do
		{
			Bundle ownedItems = m_Service.getPurchases(IAP_VERSION, activity.getPackageName(), IAP_PURCHASE_TYPE, continuation_token);
			
			// A non-OK page stops the restore without a message; restorePurchases still posts the
			// restore-over message afterward.
			if (ownedItems.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK)
			{
				return;
			}
			
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			
			for (int i = 0; i < ownedSkus.size(); ++i)
			{
				onItemRestored(ownedSkus.get(i));
			}
			
			// The service returns a token only when more pages exist, so a null token ends the
			// loop.
			continuation_token = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continuation_token != null);
	}

	/**
	 * Synchronous consume on the calling thread: pulls purchaseToken out of the raw purchase JSON
	 * and returns the service's response code, or BILLING_RESPONSE_RESULT_ERROR (6) on any
	 * exception, JSON or remote.
	 */
	private int doConsume(String package_name, String data)
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::doConsume( " + package_name + " , " + data + " )");
		
		int result = BILLING_RESPONSE_RESULT_ERROR;
		
		try
		{
			JSONObject jo = new JSONObject(data);
			String token = jo.getString("purchaseToken");
			
			if (DEBUG_MODE)
				egNative.LogMessage("Calling consume(" +  IAP_VERSION + " , " + package_name + "," + token + ")");
			
			result = m_Service.consumePurchase(IAP_VERSION, package_name, token);
		}
		catch (Exception e)
		{
			egNative.LogMessage("purchaseConsumableItem failed, exception=" + e);
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Pages through owned items and consumes the first one whose SKU matches, returning
	 * doConsume's code; a RemoteException from getPurchases propagates to the caller.
	 */
	private int doConsumePurchaseBySKU(Activity activity, String skuToConsume) throws RemoteException
	{
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::doConsumePurchaseBySKU( " + skuToConsume + " )");
			
			String continuation_token = null;
		
		do
		{
			Bundle ownedItems = m_Service.getPurchases(IAP_VERSION, activity.getPackageName(), IAP_PURCHASE_TYPE, continuation_token);
			
			egNative.LogMessage("doConsumePurchaseBySKU, RESPONSE_CODE=" + ownedItems.getInt("RESPONSE_CODE"));
			
			if ( ownedItems.getInt( "RESPONSE_CODE" ) != BILLING_RESPONSE_RESULT_OK )
			{
				break;
			}
			
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList( "INAPP_PURCHASE_ITEM_LIST" );
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList( "INAPP_PURCHASE_DATA_LIST" );
			
			// The SKU and data lists are parallel by index; taking the shorter length keeps both
			// lookups in range, e.g. 3 data entries and 2 SKUs gives cnt = 2.
			int cnt = purchaseDataList.size();
			if (cnt > ownedSkus.size())
				cnt = ownedSkus.size();
			
			if (DEBUG_MODE)
				egNative.LogMessage("egBilling::doConsumePurchaseBySKU( " + skuToConsume + " ) -- dataList.size = " + purchaseDataList.size() + " skuList.size = " + ownedSkus.size() );
			
			for( int i = 0; i < cnt; ++i )
			{
				if (DEBUG_MODE)
					egNative.LogMessage( String.format("egBilling::doConsumePurchaseBySKU( %s ) / %d / SKU=%s , DATA=%s", skuToConsume, i, ownedSkus.get(i), purchaseDataList.get(i) ) );
				
				if ( skuToConsume.equals( ownedSkus.get( i ) ) )
				{
					// Returns on the first match, so later pages are not fetched and at most one
					// purchase is consumed per call.
					return doConsume(activity.getPackageName(), purchaseDataList.get(i));
				}
			}
			
			continuation_token = ownedItems.getString( "INAPP_CONTINUATION_TOKEN" );
		}
		while( continuation_token != null );
		
		if (DEBUG_MODE)
			egNative.LogMessage("egBilling::doConsumePurchaseBySKU( " + skuToConsume + " ) failed, item not found in purchases list?!" );
		
		// Reached when no page matched or a page was not OK; it is the same code doConsume returns
		// when it fails.
		return BILLING_RESPONSE_RESULT_ERROR;
	}
	
}
