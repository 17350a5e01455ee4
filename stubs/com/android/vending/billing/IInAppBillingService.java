// Stand-in for Google Play's in-app billing (v3) service interface: the members that
// IabHelper calls, and a local Stub whose asInterface hands back an in-process service.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		public static IInAppBillingService asInterface(IBinder obj)
		{
			// A non-local binder gives null; generated AIDL code returns a proxy.
			return obj instanceof IInAppBillingService ? (IInAppBillingService) obj : null;
		}

		public IBinder asBinder()
		{
			return this;
		}
	}
}
