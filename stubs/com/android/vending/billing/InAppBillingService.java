// Stand-in for Google Play's in-app billing service (v3), which is not on these machines. It keeps
// its purchases in memory and answers unpaid: it holds nothing, and its buy screen ends canceled,
// unless a test's own call pays, signing the purchase data with the test's own key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	public static final String ACTION_BUY = "com.android.vending.billing.PURCHASE";

	private final Context context;
	/** sku -> purchase data, signature, token */
	private final Map<String, String[]> held = new LinkedHashMap<String, String[]>();
	private int orders;

	public InAppBillingService(Context context) {
		this.context = context;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	/** This store sells from no catalogue: it details nothing. */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (held.containsKey(sku))
			return response(7);
		Intent buy = new Intent(ACTION_BUY).putExtra("packageName", packageName).putExtra("sku", sku)
				.putExtra("developerPayload", developerPayload);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : held.entrySet()) {
			skus.add(e.getKey());
			data.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Iterator<String[]> it = held.values().iterator(); it.hasNext();) {
			if (it.next()[2].equals(purchaseToken)) {
				it.remove();
				return 0;
			}
		}
		return 8;
	}

	/** The buy screen's answer when nobody pays: user canceled. */
	public Intent cancel() {
		return new Intent().putExtra("RESPONSE_CODE", 1);
	}

	/** A test's own payment for what the buy intent asks: the store holds it and answers with it. */
	public Intent pay(Intent buyIntent, PrivateKey key) throws GeneralSecurityException {
		String sku = buyIntent.getStringExtra("sku");
		String token = buyIntent.getStringExtra("packageName") + "." + sku + "." + (++orders);
		Map<String, Object> purchase = new HashMap<String, Object>();
		purchase.put("orderId", String.valueOf(orders));
		purchase.put("packageName", buyIntent.getStringExtra("packageName"));
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", buyIntent.getStringExtra("developerPayload"));
		purchase.put("purchaseToken", token);
		String data = new JSONObject(purchase).toString();

		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		held.put(sku, new String[] { data, signature, token });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
