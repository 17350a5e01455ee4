/*
 * Wraps Google Play's in-app billing v3 service for one-time ("inapp") products. startSetup binds
 * to the Play service and tells its listener whether billing is supported; the other calls then
 * use the bound mService. Inventory queries and consumes are posted to the main looper and report
 * through listeners. A purchase launches Play's buy intent, and the host must pass the activity
 * result to handleActivityResult, which checks the RSA signature against the constructor's key
 * before building a Purchase. Only one async operation may run at a time: flagStartAsync throws
 * while another is open, and flagEndAsync closes it and runs any dispose deferred by
 * disposeWhenFinished.
 */
package com.brisaTec;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

public class IabHelper
{
	/**
	 * 0 and 3 are Play's codes for OK and billing unavailable. The negative codes are this
	 * helper's own, set when a remote call fails, data can't be parsed, a signature fails or the
	 * user cancels.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final String TAG = "IabHelper";

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog;
	/**
	 * Null until onServiceConnected, and null again after a disconnect or dispose. Query, purchase
	 * and consume dereference it without a check, so setup must have connected first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Tied to the main looper, so work that queryInventoryAsync and consumeAsync post here runs
	 * later on the main thread, not on the caller's stack.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Name of the running async operation, or null when none runs; flagStartAsync and flagEndAsync
	 * are its only writers.
	 */
	private String mAsyncOperation;
	private boolean mDisposeAfterAsync;
	/**
	 * Set together with mPurchaseListener only once a buy intent has started, so that
	 * handleActivityResult can match the result and report it.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context is kept rather than the context passed in, and it is used for
		// the package manager, binding and the package name.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If no service answers the bind intent, the listener gets code 3 at once and nothing is
		// bound, so mServiceConn stays null and dispose unbinds nothing.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection()
		{
			public void onServiceDisconnected(ComponentName name)
			{
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// asInterface gives null for a binder that is not a billing service, and that case
				// is reported as code 3.
				mService = IInAppBillingService.Stub.asInterface(service);
				try {
					int response = mService == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
							: mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 unavailable."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup."));
				}
			}
		};
		// The listener is not called here; it runs from onServiceConnected once the connection
		// arrives.
		mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void disposeWhenFinished()
	{
		// dispose nulls mService, which a query or consume that is already posted would
		// dereference, so disposing waits for flagEndAsync.
		if (mAsyncOperation != null)
			mDisposeAfterAsync = true;
		else
			dispose();
	}

	private void dispose()
	{
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		// The operation is flagged now, on the caller's thread, so a second async call throws at
		// once, even before this Runnable runs.
		flagStartAsync("refresh inventory");
		mHandler.post(new Runnable()
		{
			public void run()
			{
				Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					// A null continuation token asks for the first page of owned purchases, and no
					// further page is requested.
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = getResponseCode(owned);
					if (response != BILLING_RESPONSE_RESULT_OK)
						result = new IabResult(response, "Error refreshing inventory.");
					else
					{
						ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are parallel: entry i of the signature list signs entry i
						// of the data list. An entry that fails verification is dropped with a
						// warning, and the other entries still load.
						for (int i = 0; i < purchaseDataList.size(); i++)
						{
							if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
								inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
							else
								Log.w(TAG, "Purchase signature verification failed, not adding item.");
						}
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data in inventory.");
				}
				// The operation is ended before the listener runs, so the listener may start
				// another async call.
				flagEndAsync();
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		// After a successful launch the flag stays set; handleActivityResult clears it when the
		// result comes back.
		flagStartAsync("launchPurchaseFlow");
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			// For example, if Play answers 7 for a product, no activity starts and the listener
			// gets result 7 with a null purchase.
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException | RemoteException e) {
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start purchase flow: " + e);
		}
		flagEndAsync();
		listener.onIabPurchaseFinished(result, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Other request codes give false and leave the async flag set, so the caller can handle
		// those results itself.
		if (requestCode != mRequestCode)
			return false;
		flagEndAsync();
		// This is the default: any result other than RESULT_OK with data, RESULT_CANCELED
		// included, is reported as cancelled.
		IabResult result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// getResponseCode treats a missing RESPONSE_CODE extra as OK.
			int response = getResponseCode(data.getExtras());
			if (response != BILLING_RESPONSE_RESULT_OK)
				result = new IabResult(response, "Problem purchasing item.");
			else if (!verifyPurchase(purchaseData, dataSignature))
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			else
			{
				try {
					purchase = new Purchase(purchaseData, dataSignature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// This is null after dispose, and in that case the result is dropped.
		if (mPurchaseListener != null)
			mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		flagStartAsync("consume");
		mHandler.post(new Runnable()
		{
			public void run()
			{
				IabResult result;
				try {
					// The purchase is consumed by its token. Purchase reads the token with
					// optString, so JSON without a purchaseToken sends an empty string.
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception consuming " + purchase.getSku());
				}
				flagEndAsync();
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	private boolean verifyPurchase(String signedData, String signature)
	{
		try {
			// Expects the constructor's key as Base64 of an X.509-encoded RSA public key, and the
			// signature as Base64 of a SHA1withRSA signature over the data's bytes in the platform
			// default charset.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Purchase verification failed: " + e);
			return false;
		}
	}

	private int getResponseCode(Bundle b)
	{
		// A null bundle or a missing key counts as OK (0). Otherwise the value, Integer or Long,
		// is read through Number, so a stored 7 gives 7.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		// For example, calling consumeAsync during an inventory refresh throws "Can't start
		// consume while refresh inventory is in progress."
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
	}

	private void flagEndAsync()
	{
		mAsyncOperation = null;
		if (mDisposeAfterAsync)
			dispose();
	}

	private void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
