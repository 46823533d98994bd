/*
 * Parses purchase JSON once in the constructor. It keeps the raw string for toString, and the sku,
 * developer payload and token as fields. Malformed JSON throws JSONException, while missing keys
 * become empty strings through optString.
 */
package com.nordator.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase as Google Play reports it in its purchase data (JSON). */
public class Purchase {
	private final String mOriginalJson;
	private final String mSku;
	private final String mDeveloperPayload;
	private final String mToken;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
