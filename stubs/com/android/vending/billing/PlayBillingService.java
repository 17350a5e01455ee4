// Stand-in for the Google Play billing service (in-app, API v3). It answers unpaid:
// nothing is owned until a test's own addPurchase call; it keeps the owned purchases
// (data and signature), refuses to sell an owned product and consumes by token.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends IInAppBillingService.Stub
{
	private final Context context;
	private final ArrayList<String[]> owned = new ArrayList<String[]>();

	public PlayBillingService(Context context)
	{
		this.context = context;
	}

	public void addPurchase(String purchaseData, String signature)
	{
		owned.add(new String[]{purchaseData, signature});
	}

	public boolean owns(String sku)
	{
		for (String[] purchase : owned)
			if (sku.equals(field(purchase[0], "productId")))
				return true;
		return false;
	}

	/**
	 * This stub reports only "inapp" as supported and ignores apiVersion, whereas Play's v3
	 * service also supports "subs".
	 */
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return "inapp".equals(type) ? 0 : 3;
	}

	/**
	 * The continuation token is ignored and every owned purchase comes back in one bundle, whereas
	 * Play's service can split long lists into pages.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned)
		{
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (owns(sku))
			return response(7);
		Intent buy = new Intent("com.android.vending.billing.PURCHASE")
				.putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, 0));
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		for (String[] purchase : owned)
			if (purchaseToken.equals(field(purchase[0], "purchaseToken")))
			{
				owned.remove(purchase);
				return 0;
			}
		return 8;
	}

	private static Bundle response(int code)
	{
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static String field(String purchaseData, String name)
	{
		try {
			return new JSONObject(purchaseData).optString(name);
		} catch (JSONException e) {
			return null;
		}
	}
}
