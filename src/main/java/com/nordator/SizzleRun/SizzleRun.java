/*
 * Hosts a Cocos2d-x game activity and connects static entry points to in-app billing, a banner ad
 * and a link-sharing message. onCreate starts the native side, creates the ad view and billing
 * helper, and builds a handler on the UI thread. The static purchaseItem and sendUrlLink post
 * messages to that handler, which runs the purchase flow or sends the link. Billing setup queries
 * inventory and consumes leftover star purchases; a successful consume of star SKU n sets
 * itemConsumed[n-1], which getConsumedItemType polls and clears. Static ad methods go through
 * _activity and run on the UI thread, and loadAdPopup must run before showAd or hideAd touch
 * layout.
 */
package com.nordator.SizzleRun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.nordator.util.IabHelper;
import com.nordator.util.IabResult;
import com.nordator.util.Inventory;
import com.nordator.util.Purchase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SizzleRun extends Cocos2dxActivity{
	private static Handler JNIHandler;
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The native init needs the library that the static block has already loaded; it gets a
        // WeakReference so the native side does not hold the activity strongly.
        init(new WeakReference<SizzleRun>(this));
        
    	instance = this;
    	// showConnectingProgress later replaces this dialog with one from ProgressDialog.show, so
    	// this instance only matters if dismissConnectingProgress runs first.
    	mProgress = new ProgressDialog(this);
        
    	_activity = this;
		adView = new AdView(this);
		adView.setAdUnitId("YOUR_AD_UNIT_ID");
		adView.setAdSize(AdSize.BANNER);
		adView.setAdListener(new AdmobListener());
		
		final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		mHelper.enableDebugLogging(BuildConfig.DEBUG);
		// Setup is asynchronous; only when it succeeds is the inventory queried, which in turn
		// consumes unconsumed star purchases.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		   public void onIabSetupFinished(IabResult result) {
			   if (BuildConfig.DEBUG)
					Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					complain(getString(R.string.txt_problem_iab));
					return;
				}
				if (BuildConfig.DEBUG)
					Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
		   }
		});
		
		// The handler is built in onCreate, so messages from the static methods are handled on the
		// UI thread; purchaseItem and sendUrlLink must not be called before this assignment.
		JNIHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case SizzleRun.purchaseItemHandler:
					_purchaseItem(msg.arg1);
					break;
				case SizzleRun.kakaoHandler:
					try {
						// A NameNotFoundException from looking up the package version is dropped,
						// so no link is sent in that case.
						sendAppData();
					} catch (PackageManager.NameNotFoundException e) {
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
	}
	
	private static boolean isBTVersion() {
		return false;
	}
	
	
	static {
		System.loadLibrary("cocos2dcpp");
	}
	
	/**
	 * Holds the same object as _activity; _loadAdPopup uses it as the Context for its layouts.
	 */
	private static Cocos2dxActivity instance = null;
	private LinearLayout mainLayout;
	private LinearLayout layout;
	private PopupWindow popUp;
	private static SizzleRun _activity;
	private AdView adView;
	
	private String encoding = "UTF-8";
	/**
	 * Set inside the UI runnable of _loadAdPopup, so only a call after that runnable has run is
	 * skipped.
	 */
	boolean adsinited;
	boolean isFirstAdLoaded = false;
	
	private ProgressDialog mProgress;
	private Handler mHandler;
	/**
	 * Posted by showConnectingProgress so the wait dialog closes on its own after 10000 ms, ten
	 * seconds, even if no billing callback ends the wait.
	 */
	private Runnable timeOut = new Runnable() {
		@Override
		public void run() {
			dismissConnectingProgress();
		}
	};
	
	private void showConnectingProgress() {
        mProgress = ProgressDialog.show(this, "", getString(R.string.txt_waiting));
        mHandler = new Handler();
        mHandler.postDelayed(timeOut, 10000);
	}
	
	/**
	 * Safe to call repeatedly: each field is nulled after use, and removing timeOut stops a
	 * pending timeout from dismissing a later dialog.
	 */
	private void dismissConnectingProgress() {
		if (mProgress != null) {
			try {
				mProgress.dismiss();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		
		if (mHandler != null) {
			mHandler.removeCallbacks(timeOut);
			mHandler = null;
		}
	}
	
	////////////////////////////////////////////////////
	// In-App purchase
	////////////////////////////////////////////////////
	static final String TAG = "SizzleRunTest";
	
	IabHelper mHelper;

	static final String SKU_STAR = "sizzlerun_star_";
	
	/**
	 * Sent as the developer payload on each purchase and compared by verifyDeveloperPayload;
	 * purchases carrying any other payload are neither consumed at startup nor after a purchase.
	 */
	static final String PAYLOADSTR = "SizzleRunItemPayloadStrNordator";
	
	static final int RC_REQUEST = 10001;
	
	/**
	 * One flag per star SKU: index i-1 stands for SKU suffix i, so sizzlerun_star_3 sets index 2.
	 */
	private static boolean[] itemConsumed = new boolean[5];
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (BuildConfig.DEBUG)
				Log.d(TAG, "Query inventory finished.");
			if (result.isFailure()) {
				complain(getString(R.string.txt_fail_query_inventory));
				return;
			}
			// Checks SKU suffixes 1 to 5, matching the five flags in itemConsumed.
			for (int i=0; i<5; i++) checkItemPurchase(i+1, inventory);
			
			setWaitScreen(false);
			if (BuildConfig.DEBUG)
				Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	private void checkItemPurchase(int itemType, Inventory inventory) {
		// Builds the SKU by appending the item number, e.g. item 2 gives sizzlerun_star_2.
		Purchase p = inventory.getPurchase(SKU_STAR + Integer.toString(itemType));
		if (p != null && verifyDeveloperPayload(p)) {
			if (BuildConfig.DEBUG)
				Log.d(TAG, "We have gas. Consuming it.");
			mHelper.consumeAsync(inventory.getPurchase(SKU_STAR + Integer.toString(itemType)), mConsumeFinishedListener);
		}
	}
	
	void complain(String message) {
		NeuroUtil.makeToast(this, message);
	}

	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();
		return payload.equals(PAYLOADSTR);
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				// 7: item already owned
				if (result.getResponse() == 7) {
					complain(getString(R.string.txt_already_purchased));
					setWaitScreen(false);
				} else {
					complain(getString(R.string.txt_error_purchasing));
					setWaitScreen(false);
				}
			}
			else if (!verifyDeveloperPayload(purchase)) {
				complain(getString(R.string.txt_error_purchasing));
				setWaitScreen(false);
			}
			else {
				if (BuildConfig.DEBUG)
					Log.d(TAG, "Purchase successful.");
				
				// A purchased star SKU is consumed right away; the item is only granted once
				// mConsumeFinishedListener sets its flag. For a SKU outside 1 to 5 nothing is
				// consumed and the wait dialog stays until the timeout.
				for (int i=1; i<=5; i++) {
					if (purchase.getSku().equals(SKU_STAR + Integer.toString(i))) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
					}
				}
			}
		}
	};
	
	protected static final int purchaseItemHandler = 0x101;/* purchase item*/
	
	protected static final int kakaoHandler = 0x102;/* send link message*/

	
	/**
	 * Only posts a message; the purchase flow itself starts in _purchaseItem on the handler's
	 * thread.
	 */
	public static void purchaseItem(int itemType) {
		Message m = new Message();
		m.what = SizzleRun.purchaseItemHandler;
		m.arg1 = itemType;
		JNIHandler.sendMessage(m);
	}
	
	/**
	 * Shows the wait dialog first; the purchase, consume or timeout path later dismisses it.
	 */
	public void _purchaseItem(int itemType){
		setWaitScreen(true);
		mHelper.launchPurchaseFlow(this, SKU_STAR + Integer.toString(itemType), RC_REQUEST, 
				mPurchaseFinishedListener, PAYLOADSTR);
        
        if (BuildConfig.DEBUG)
        	Log.i(TAG, SKU_STAR + Integer.toString(itemType));
	}
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (BuildConfig.DEBUG)
				Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
			
			if (result.isSuccess()) {
				if (BuildConfig.DEBUG)
					Log.d(TAG, "Consumption successful. Provisioning.");
				// Marks the matching flag; repeated consumes of the same SKU before a poll leave a
				// single true flag.
				String sku = purchase.getSku();
				for (int i=1; i<=5; i++) {
					if (sku.equals(SKU_STAR + Integer.toString(i)))
						itemConsumed[i-1] = true;
				}
			}
			else {
				complain(getString(R.string.txt_error_consuming));
			}
			// Runs on success and failure alike, ending the wait begun by _purchaseItem.
			setWaitScreen(false);
			if (BuildConfig.DEBUG)
				Log.d(TAG, "End consumption flow.");
		}
	};

	/**
	 * Returns a zero-based index, lowest first, and clears it, so each consumed item is reported
	 * once: after sizzlerun_star_4 is consumed the first call returns 3 and the next returns -1.
	 */
	public static int getConsumedItemType() {
		for (int i=0; i<5; i++) 
			if (itemConsumed[i]) {
				itemConsumed[i] = false;
				return i;
			}
		
		return -1;
	}
	
	private static void sendUrlLink() {
		Message m = new Message();
		m.what = SizzleRun.kakaoHandler;
		JNIHandler.sendMessage(m);
	}
	
	public void sendAppData() throws PackageManager.NameNotFoundException {
		/**
		 * KakaoLinkTest Intent로 넘겨질 Map 객체를 생성합니다.
		 */
		final ArrayList<Map<String, String>> metaInfoArray = new ArrayList<Map<String, String>>();
		
		// Two entries describe the Android and iOS targets; the list holds Android first.
		final Map<String, String> metaInfoAndroid = new Hashtable<String, String>(1);
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl", "market://details?id=com.nordator.SizzleRun");
		metaInfoAndroid.put("executeurl", "kakaoLinkTest://starActivity");
		
		final Map<String, String> metaInfoIOS = new Hashtable<String, String>(1);
		metaInfoIOS.put("os", "ios");
		metaInfoIOS.put("devicetype", "phone");
		metaInfoIOS.put("installurl", "your iOS app install url");
		metaInfoIOS.put("executeurl", "kakaoLinkTest://starActivity");
		
		metaInfoArray.add(metaInfoAndroid);
		metaInfoArray.add(metaInfoIOS);

		final KakaoLink kakaoLink = KakaoLink.getLink(getApplicationContext());
		// When the sharing app cannot handle the intent, a toast is shown and nothing is sent.
		if (!kakaoLink.isAvailableIntent()) {
			NeuroUtil.makeToast(this, getString(R.string.txt_kakao_not_installed));
			return;
		}

		// The version name comes from the package manager; its lookup can throw
		// NameNotFoundException, which the handler swallows.
		kakaoLink.openKakaoAppLink(
				this,
				"http://link.kakao.com/?test-android-app",
				getString(R.string.txt_kakaomsg), getPackageName(), getPackageManager().getPackageInfo( getPackageName(), 0 ).versionName, getString(R.string.app_name),
				encoding, metaInfoArray);
	}

	
	/**
	 * These static methods go through _activity, so they require onCreate to have run.
	 */
	public static void loadAdPopup(){
		_activity._loadAdPopup();
	}
	
	public static void showAd(){		
		_activity._showAd();
	}
	
	public static void hideAd(){		
		_activity._hideAd();
	}
	
	public void _showAd(){
		_activity.runOnUiThread(new Runnable(){
			public void run(){
				// layout is only created inside the _loadAdPopup runnable, so this needs
				// loadAdPopup to have run first.
				layout.setVisibility(View.VISIBLE);
			}			
		});
	}
	
	public void _hideAd(){
		_activity.runOnUiThread(new Runnable(){
			public void run(){
				layout.setVisibility(View.INVISIBLE);
			}			
		});
	}
	
	/**
	 * Builds a 320 by 50 transparent popup holding the ad view in a vertical layout, requests an
	 * ad, shows the popup at the bottom, then hides the layout until showAd makes it visible.
	 */
	public void _loadAdPopup() {
		if (!adsinited && adView != null) {
			_activity.runOnUiThread(new Runnable() {
				public void run() {
					adsinited = true;		
					popUp = new PopupWindow(_activity);
					popUp.setWidth(320);
					popUp.setHeight(50);
					popUp.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					popUp.setClippingEnabled(false);
					
					// background layout
					popUp.setBackgroundDrawable(new ColorDrawable(
							android.graphics.Color.TRANSPARENT));
					
					layout = new LinearLayout(instance);
					mainLayout = new LinearLayout(instance);
					// Negative padding pulls the ad view out by five pixels on each side inside
					// the popup.
					layout.setPadding(-5, -5, -5, -5);
					
					// adView property
					MarginLayoutParams params = new MarginLayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, 0);
					
					// layout property
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.addView(adView, params);
					
					// add the layout to the popup window
					popUp.setContentView(layout);
					
					AdRequest adRequest=new AdRequest.Builder().build();
					_activity.adView.loadAd(adRequest);
					
					// mainLayout is passed only as the anchor view for placing the popup.
					popUp.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);
					popUp.update();

					// Hidden after showing so the popup window exists but the ad stays invisible
					// until _showAd.
					layout.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (BuildConfig.DEBUG)
			Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// The helper handles results for its own purchase request and returns true; any other
		// result goes to the superclass.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else if (BuildConfig.DEBUG)
			Log.d(TAG, "onActivityResult handled by IABUtil.");
	}
	
	private void setWaitScreen(boolean set) {
		if (set) showConnectingProgress();
		else dismissConnectingProgress();
	}
	
    @Override
    protected void onPause() { 	
    	super.onPause();
    }
    
    @Override
    protected void onResume(){
    	// Calls update to reapply the popup's layout when the activity returns.
    	if(popUp != null)
    		popUp.update();
    	
    	super.onResume();
    }
	
    @Override
    protected void onDestroy(){	
    	// Releases the ad, popup and wait dialog before disposing the billing helper; mHelper is
    	// nulled afterwards.
    	if (adView != null)
            adView.destroy();
    	if (popUp != null)
    		popUp.dismiss();
    	dismissConnectingProgress();

    	if (mHelper != null) mHelper.dispose();
        mHelper = null;
   	
    	super.onDestroy();
    }
    
	/**
	 * Implemented in the cocos2dcpp library loaded by the static block.
	 */
	private native void init(Object activityRef);
	
	private class AdmobListener extends AdListener {
		/**
		 * Only a loaded ad is logged; the other callbacks just defer to AdListener.
		 */
		public void onAdLoaded() {
			super.onAdLoaded();
			Log.i("LTH", "load ad");
		}

		public void onAdOpened() {
			super.onAdOpened();
		}

		public void onAdClosed() {
			super.onAdClosed();
		}

		public void onAdLeftApplication() {
			super.onAdLeftApplication();
		}

		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
		}
	}

}
