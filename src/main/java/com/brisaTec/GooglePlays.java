/*
 * Connects in-app purchases requested from the Lua game layer to Google Play billing through
 * IabHelper. getInstance creates the single instance and starts billing setup, and iap_is_ok turns
 * true only when setup succeeds. onPay records the Lua callback id and the product, then queries
 * inventory. The inventory listener either reports an owned purchase or launches the purchase
 * flow, and both paths reach payCallBack, which keeps the purchase in targetPurchase and replies
 * to Lua through goCall. Lua later calls finishPurchaseProductWithParmter to consume that
 * purchase. All state is static, so a second onPay overwrites the product, order id and callback
 * id of the first.
 */
package com.brisaTec;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.net.URLEncoder;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.SDKManager;

public class GooglePlays
{
	/**
	 * Created lazily by getInstance, which is not synchronized.
	 */
	private static GooglePlays instance;

	private static IabHelper mHelper;
	private static IInAppBillingService billingservice;
	/**
	 * Lua function handle from the latest onPay; goCall always replies to this handle, and
	 * payCallBack stays silent while it is 0 or negative.
	 */
	private static int curPayCallbackFunId = 0;
	/**
	 * Set only by a successful setup callback and never reset to false.
	 */
	private static boolean iap_is_ok = false;
	private static String TAG = "googleplay";
	private static String productId;

	private static IabBroadcastReceiver mBroadcastReceiver;
	private static final int RC_REQUEST = 10001;

	/**
	 * Holds just the product of the current onPay; the purchase listener reports only purchases
	 * whose SKU is in this array.
	 */
	private static String[] skus = new String[]{};
	/**
	 * Sent to launchPurchaseFlow as the developer payload.
	 */
	private static String senJiaOrderID;

	private void initGooglePlaySdk()
	{
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(SDKManager.rootActivity(), base64EncodedPublicKey.trim());
		mHelper.enableDebugLogging(false);
		Log.d(TAG, "Starting setup.");
		// Setup is asynchronous, so an onPay that arrives before this callback still finds
		// iap_is_ok false and gets the notice dialog.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			public void onIabSetupFinished(IabResult result)
			{
				Log.d(TAG, "Setup finished.");
				if (!result.isSuccess())
				{
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}
				else
				{
					iap_is_ok = true;
					Log.d(TAG, "Setup successful. Querying inventory.");
				}
			}
		});
	}

	/**
	 * Expects JSON such as {"productId":"gem_1","senJiaOrderID":"A1"}; optString turns a missing
	 * key into "".
	 */
	public void onPay(String JsonData,int callback)
	{
		// Stored before the readiness check so that the failure replies below also reach this
		// caller.
		curPayCallbackFunId = callback;
		if (iap_is_ok)
		{
			try {
				JSONObject json = new JSONObject(JsonData);
				productId = json.optString("productId");

				senJiaOrderID = json.optString("senJiaOrderID");

				skus = new String[1];
				skus[0] = productId;

				// The result arrives in mGotInventoryListener, which decides whether to buy.
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
			catch (IabHelper.IabAsyncInProgressException e)
			{
				Log.d("TAG", "Error launching purchase flow. Another async operation in progress.");
				// An empty string is the failure reply that Lua receives.
				goCall("");
			} catch (JSONException e) {
				Log.d("TAG", "Error launching purchase flow. Another async operation in progress1.");
				goCall("");
			}
		}
		else
		{
			showMessage("提示","Google Play初始化失敗，當前無法進行支付，請確定您所在的地區支持Google Play或重啟游戲再試！");
			goCall("");
		}
	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
			= new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure())
			{
				// Any failed result is reported to Lua as an empty string.
				payCallBack(null);
				Log.e(TAG, "Error purchasing: " + result);
				return;
			}
			else
			{
				Log.d(TAG, "Purchase successful.");
				// A successful purchase whose SKU is not in skus produces no reply at all.
				for(String sku : skus  ){
					if(purchase.getSku().equals(sku)){
						payCallBack(purchase);
					}
				}
			}
		}
	};

	/**
	 * On success it sends JSON such as {"Contents":"<URL-encoded purchase
	 * JSON>","ok":1,"productId":"gem_1"}; with a null purchase it sends "".
	 */
	private void payCallBack(Purchase purchase){
		if (curPayCallbackFunId > 0)
		{
			if (purchase != null)
			{
				// Kept so that finishPurchaseProductWithParmter can consume this purchase later.
				targetPurchase = purchase;
				String purchaseStr = purchase.getOriginalJson();
				try {
					JSONObject json = new JSONObject(purchaseStr);
					JSONObject content = new JSONObject();
					// URL-encoding lets the whole purchase JSON travel as one string value; the
					// generic catch below covers the checked exception that encode declares.
					content.put("Contents", URLEncoder.encode(json.toString(), "utf-8"));
					content.put("ok",1);
					content.put("productId", purchase.getSku());
					goCall(content.toString());
				} catch (JSONException e) {
					goCall("");
				}
				catch (Exception e)
				{
					
				}
				
			}
			else
			{
				goCall("");
			}
		}
	}

	/**
	 * Lua functions are called on the GL thread, so the call is posted there; str is final so the
	 * Runnable can capture it.
	 */
	private void goCall(final String str)
	{
		SDKManager.rootActivity().runOnGLThread(new Runnable() {
			public void run() {
				// The callback id is read when the Runnable runs, not when it is posted.
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(curPayCallbackFunId, str);		
			}
		});
	}

	private static Purchase targetPurchase = null;
	public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			
			Log.d(TAG, "Query inventory finished.");
			if (result.isFailure())
			{
				Log.d(TAG, "Failed to query inventory: " + result);
				goCall("");
				return;
			}
			else
			{
				Log.d(TAG, "Query inventory was successful.");
				
				
				// If the product is already owned, it is reported as paid without starting a new
				// purchase.
				if (inventory.hasPurchase(productId))
				{
					// An owned but unconsumed purchase is reported back instead of buying again
					Purchase purchase = inventory.getPurchase(productId);
					payCallBack(purchase);
				}
				else
				{
					try {
						// RC_REQUEST marks this flow so that handleActivityResult in
						// onActivityResult can match the result to it.
						mHelper.launchPurchaseFlow(SDKManager.rootActivity(), productId, RC_REQUEST,
								mPurchaseFinishedListener, senJiaOrderID);
					} catch (IabHelper.IabAsyncInProgressException e) {
						Log.d("TAG", "Error launching purchase flow. Another async operation in progress.");
						goCall("");
						
					}
				}
			}
		}
	};


	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			// Cleared whether or not consumption succeeded.
			targetPurchase = null;
			if (result.isSuccess()) {
				targetPurchase = null;
				showMessage("提示","儲值成功");
			}
			else {
				Log.d(TAG, "Error while consuming: " + result);
			}
			
		}

	};
	
	boolean verifyDeveloperPayload(Purchase p)
	{
		p.getDeveloperPayload();
		return true;
	}

	/**
	 * The host activity has to forward its results here; handleActivityResult returns true when
	 * the request belongs to the helper.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mHelper.handleActivityResult(requestCode, resultCode, data))
			Log.d(TAG, "onActivityResult handled by IABUtil.");
	}

	// Dispose of the billing helper when the owner is destroyed
	public void onDestroy()
	{
		if (mHelper != null)
			mHelper.disposeWhenFinished();
		// Also reached when mHelper was already null.
		mHelper = null;
	}

	private void complain(String message)
	{
		Log.e(TAG, "**** TrivialDrive Error: " + message);
		alert("Error: " + message);
	}

	private void alert(String message)
	{
		AlertDialog.Builder bld = new AlertDialog.Builder(SDKManager.rootActivity());
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}
	
	/**
	 * The first call builds the instance and starts billing setup.
	 */
	public static GooglePlays getInstance()
	{
		if (instance == null)
		{
			instance = new GooglePlays();
			instance.initGooglePlaySdk();
		}
		
		return instance;
	}
	
	private void showMessage(final String title, final String message)
	{
		new AlertDialog.Builder(SDKManager.rootActivity())
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("确定", null)
		.show();
	}
	/**
	 * ipaData is JSON carrying productId; the purchase is consumed only when that id equals the
	 * SKU of targetPurchase, and the work runs on the UI thread.
	 */
	public void finishPurchaseProductWithParmter(String ipaData)
	{

		SDKManager.rootActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(ipaData);
					String productId = json.optString("productId", "");
					if (targetPurchase.getSku().equals(productId)) {
						try {
							mHelper.consumeAsync(targetPurchase,mConsumeFinishedListener);
						} catch (IabHelper.IabAsyncInProgressException e) {
							Log.d(TAG, "Failed to query inventory");
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}
}
