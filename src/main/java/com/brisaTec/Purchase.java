/*
 * Parses one purchase's JSON into product id, token and developer payload, and keeps the raw JSON
 * and its signature.
 */
package com.brisaTec;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private String mSku;
	private String mToken;
	private String mDeveloperPayload;
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		// optString gives an empty string, not null, for a missing key, so JSON without these keys
		// still builds a Purchase. Only text that does not parse as a JSON object throws, from the
		// JSONObject constructor.
		mSku = json.optString("productId");
		mToken = json.optString("purchaseToken");
		mDeveloperPayload = json.optString("developerPayload");
		mSignature = signature;
	}

	public String getSku()
	{
		return mSku;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String toString()
	{
		return "PurchaseInfo:" + mOriginalJson + " signature:" + mSignature;
	}
}
