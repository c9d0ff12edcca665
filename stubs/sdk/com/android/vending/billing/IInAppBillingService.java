package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface. No store runs here, so nothing
 * answers the app's bind; a store is only a Stub that a test binds itself, in this process.
 */
public interface IInAppBillingService extends IInterface
{
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind a binder of this process; null for no binder or another process's. */
		public static IInAppBillingService asInterface(IBinder binder)
		{
			if (binder == null)
				return null;

			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IInAppBillingService) ? (IInAppBillingService)local : null;
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}
}
