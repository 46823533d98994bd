/*
 * Wraps the bound billing service behind listener callbacks. startSetup binds the service and
 * keeps it in mService only when isBillingSupported answers OK. Purchase, inventory and consume
 * calls read mService and report BILLING_UNAVAILABLE when it is null: before setup, after a failed
 * setup, a disconnect or dispose. launchPurchaseFlow stores the request code and listener that
 * handleActivityResult later matches and clears, so a second launch replaces the first. Inventory
 * and consume run the remote call on a new thread and post the listener to the main looper.
 * Purchases from the buy screen and from getPurchases both pass verifyPurchase before becoming
 * Purchase objects.
 */
package com.nordator.util;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Drives Google Play's in-app billing service (API version 3): setup, inventory, purchase and
 * consume. A purchase counts only when its signature verifies with the app's public key.
 * Calls made while setup has not succeeded answer a failure through their listener.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes are made by this helper for local failures. The 0 and 3 above are the
	 * service's codes that this class checks and reuses.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Passed as the API version to every service call.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "IabHelper";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so async listeners run on the UI thread whichever thread created
	 * the helper.
	 */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private ServiceConnection mServiceConn;
	/**
	 * Non-null only between a setup that answered OK and a disconnect or dispose. Background
	 * threads copy it to a local before use.
	 */
	private IInAppBillingService mService;
	/**
	 * mRequestCode and mPurchaseListener form one pending flow: set at launch, matched and cleared
	 * in handleActivityResult. A null listener means nothing is pending.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// Binding and unbinding both go through this one long-lived context.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds Google Play's billing service, where the phone has it, and asks whether it supports API 3. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
				int response;
				try {
					response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// A failing code is still reported with its own value (for example 3 when API 3 is
				// unsupported), but the service is not kept.
				if (response == BILLING_RESPONSE_RESULT_OK)
					mService = service;
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		// If no service resolves the intent, the && skips bindService and the listener is called
		// at once, synchronously, with code 3.
		if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
				&& mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
			// Kept only after a successful bind, so dispose unbinds exactly what was bound.
			mServiceConn = conn;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device"));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Nulling the connection afterwards makes a second dispose skip unbindService. Android
		// rejects unbinding a connection that is not registered.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// With the listener cleared, a later handleActivityResult returns false.
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Stays 3 when there is no service, so the listener hears a failure instead of nothing.
		int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		try {
			if (mService != null) {
				Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
						sku, ITEM_TYPE_INAPP, extraData);
				// For example, the store answers 7 for a sku it already holds. The flow is then
				// skipped and 7 is reported.
				response = getResponseCode(buyIntentBundle);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					logDebug("Launching buy intent for " + sku);
					// Set before the buy screen starts, because its answer comes back through the
					// Activity's onActivityResult, which must pass it to handleActivityResult.
					mRequestCode = requestCode;
					mPurchaseListener = listener;
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
							new Intent(), 0, 0, 0);
					// On success the listener is called only later, from handleActivityResult.
					return;
				}
			}
		} catch (SendIntentException e) {
			// No result will arrive, so the pending flow is dropped.
			mPurchaseListener = null;
			response = IABHELPER_SEND_INTENT_FAILED;
		} catch (RemoteException e) {
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		// Every failure path ends here with a null purchase.
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	/** Takes the buy screen's answer for the purchase flow this helper started; false for any other result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// An unrelated request code, or no pending flow, leaves the state untouched.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		// Cleared before the listener runs, so a listener that launches a new flow keeps its own
		// registration.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		// Extras without RESPONSE_CODE count as OK through getResponseCode.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// For example, RESULT_CANCELED with no code becomes -1005. A code the screen did send,
		// like 1, is kept as is.
		if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
			response = IABHELPER_USER_CANCELLED;
		Purchase purchase = null;
		if (response == BILLING_RESPONSE_RESULT_OK) {
			// data is non-null here, because null data already set -1002.
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
				response = IABHELPER_VERIFICATION_FAILED;
			} else {
				try {
					purchase = new Purchase(purchaseData);
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
			}
		}
		IabResult result = new IabResult(response, "Purchase finished");
		logDebug(result.toString());
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// Created up front, so the listener always gets an Inventory. After a mid-way
				// failure it may hold earlier pages' purchases.
				final Inventory inv = new Inventory();
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					IInAppBillingService service = mService;
					if (service != null)
						response = queryPurchases(service, inv);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response, "Inventory query");
				// The result is handed to the main looper so the listener runs on the UI thread.
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	private int queryPurchases(IInAppBillingService service, Inventory inv)
			throws RemoteException, JSONException {
		String continueToken = null;
		// Reads page after page until the continuation token is null or empty. A non-OK page
		// returns its code at once.
		do {
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
					continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Relies on the data and signature lists being aligned by index.
			for (int i = 0; i < purchases.size(); i++) {
				if (verifyPurchase(purchases.get(i), signatures.get(i)))
					inv.addPurchase(new Purchase(purchases.get(i)));
				else
					logDebug("Signature does not verify, purchase dropped: " + purchases.get(i));
			}
			// getString gives null when the key is absent, which ends the loop.
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					IInAppBillingService service = mService;
					// Only the token is sent. An unknown token yields the service's failure code,
					// such as 8 from the test store.
					if (service != null)
						response = service.consumePurchase(API_VERSION, mContext.getPackageName(),
								purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
				mUiHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/** SHA1withRSA over the purchase data, checked with the app's Base64 X.509 public key. */
	boolean verifyPurchase(String signedData, String signature) {
		if (signedData == null || signature == null)
			return false;
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded from Base64 on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// These must be the same UTF-8 bytes the signer signed.
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			logDebug("Signature does not verify: " + e);
			return false;
		}
	}

	/** Google Play leaves the response code out when it is OK, and may send it as a long. */
	private static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		// A null bundle or a missing code counts as 0. A Long 0L also reads as 0.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
