/*
 * Runs the SizzleRun activity under Robolectric and calls its static entry points the way the
 * native game does. It checks toasts, the wait dialog, the ad popup, the share link and billing.
 * installStore registers an in-memory billing service in the shadow package manager and binds it
 * for the BIND intent, so IabHelper's setup finds it. settle then pumps the main looper while the
 * helper's threads finish. Tests that skip installStore run with no billing service at all.
 */
package com.nordator.SizzleRun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.nordator.util.Purchase;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts SizzleRun as the launcher would and plays the native game's calls into it. */
@RunWith(RobolectricTestRunner.class)
public class SizzleRunTest {
	/**
	 * Must equal the action IabHelper.startSetup binds with.
	 */
	static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	/** Installs the Play billing stand-in as the phone's store; {@code purchaseQueries} counts inventory queries. */
	public static InAppBillingService installStore(final AtomicInteger purchaseQueries) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		// The component plus its filter make queryIntentServices in startSetup non-empty.
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(BIND));
		// Counts getPurchases calls. The store sends no continuation token, so each inventory
		// query makes exactly one call.
		InAppBillingService store = new InAppBillingService(app) {
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				purchaseQueries.incrementAndGet();
				return super.getPurchases(apiVersion, packageName, type, token);
			}
		};
		// Binding this exact action and package returns the store as the service binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND).setPackage("com.android.vending"), service, store);
		return store;
	}

	/** Lets the helper's background threads answer on the UI thread. */
	public static void settle() throws InterruptedException {
		// Twenty rounds of 20 ms give background threads about 400 ms. Each idle runs what they
		// posted to the main looper.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The game calls these through JNI, whatever their access. */
	static Object callStatic(String name) throws Exception {
		// Finds only no-argument methods. setAccessible reaches private ones.
		Method m = SizzleRun.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(null);
	}

	static Intent lastBuyIntent() {
		// Pops the oldest started intent. The buy PendingIntent launched by the helper appears
		// here with the store's extras.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static ProgressDialog waitDialog() {
		return (ProgressDialog) ShadowDialog.getLatestDialog();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@After
	public void drainCredits() {
		// Calls until it answers -1, so values left by one test are not read by the next.
		while (SizzleRun.getConsumedItemType() != -1) {
		}
	}

	@Test
	public void startWithoutStoreKeepsScreenOnAndComplains() {
		SizzleRun activity = Robolectric.buildActivity(SizzleRun.class).setup().get();
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// With no billing service, setup fails and the IAB problem toast is shown.
		assertEquals(text(R.string.txt_problem_iab), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithStoreQueriesInventoryAndConsumesNothing() throws Exception {
		AtomicInteger queries = new AtomicInteger();
		installStore(queries);
		Robolectric.buildActivity(SizzleRun.class).setup();
		settle();
		// One inventory query at start. The store holds nothing, so no toast appears and nothing
		// is consumed.
		assertEquals(1, queries.get());
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(-1, SizzleRun.getConsumedItemType());
	}

	@Test
	public void bannerAdPopupIsBuiltOnceAndShownOnDemand() throws Exception {
		Robolectric.buildActivity(SizzleRun.class).setup();
		SizzleRun.loadAdPopup();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		View layout = popup.getContentView();
		assertTrue(((ViewGroup) layout).getChildAt(0) instanceof AdView);
		// The popup is shown at once, but its layout stays INVISIBLE until showAd.
		assertEquals(View.INVISIBLE, layout.getVisibility());

		SizzleRun.showAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, layout.getVisibility());
		SizzleRun.hideAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, layout.getVisibility());

		SizzleRun.loadAdPopup();
		shadowOf(Looper.getMainLooper()).idle();
		// A second loadAdPopup leaves the same popup as the latest, so it is built once.
		assertSame(popup, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void buyStarsWaitsThenAnswersTheStore() throws Exception {
		InAppBillingService store = installStore(new AtomicInteger());
		SizzleRun activity = Robolectric.buildActivity(SizzleRun.class).setup().get();
		settle();

		SizzleRun.purchaseItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(waitDialog().isShowing());
		assertEquals(text(R.string.txt_waiting), shadowOf(waitDialog()).getMessage().toString());
		Intent buy = lastBuyIntent();
		assertEquals("sizzlerun_star_3", buy.getStringExtra("sku"));
		assertEquals(SizzleRun.PAYLOADSTR, buy.getStringExtra("developerPayload"));

		// cancel() carries code 1, so the error toast shows and the wait dialog closes.
		activity.onActivityResult(SizzleRun.RC_REQUEST, Activity.RESULT_CANCELED, store.cancel());
		assertEquals(text(R.string.txt_error_purchasing), ShadowToast.getTextOfLatestToast());
		assertFalse(waitDialog().isShowing());

		// Paid, but signed with a key that is not the app's: the key check refuses it.
		SizzleRun.purchaseItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		KeyPair testKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// A freshly generated key is not the app's, so verification fails. The store still records
		// the purchase as held.
		activity.onActivityResult(SizzleRun.RC_REQUEST, Activity.RESULT_OK,
				store.pay(lastBuyIntent(), testKey.getPrivate()));
		settle();
		assertEquals(text(R.string.txt_error_purchasing), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, SizzleRun.getConsumedItemType());

		// The store now holds that star: buying it again is refused as already owned.
		SizzleRun.purchaseItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(text(R.string.txt_already_purchased), ShadowToast.getTextOfLatestToast());
		assertFalse(waitDialog().isShowing());
	}

	@Test
	public void waitDialogClosesByItselfAfterTenSeconds() {
		installStore(new AtomicInteger());
		Robolectric.buildActivity(SizzleRun.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		SizzleRun.purchaseItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(waitDialog().isShowing());
		// Advancing the looper clock 10 s runs the timed close.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(waitDialog().isShowing());
	}

	@Test
	public void consumedStarIsCreditedOnce() throws Exception {
		InAppBillingService store = installStore(new AtomicInteger());
		SizzleRun activity = Robolectric.buildActivity(SizzleRun.class).setup().get();
		settle();
		// Built by hand so pay can sign a purchase without a buy screen. Consuming checks only the
		// token, not the signature.
		Intent buy = new Intent().putExtra("packageName", activity.getPackageName())
				.putExtra("sku", "sizzlerun_star_3").putExtra("developerPayload", SizzleRun.PAYLOADSTR);
		KeyPair testKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Purchase star = new Purchase(store.pay(buy, testKey.getPrivate()).getStringExtra("INAPP_PURCHASE_DATA"));

		activity.mHelper.consumeAsync(star, activity.mConsumeFinishedListener);
		settle();
		// For sizzlerun_star_3 the value read is 2. A second read gives -1, so each consume is
		// read once.
		assertEquals(2, SizzleRun.getConsumedItemType());
		assertEquals(-1, SizzleRun.getConsumedItemType());

		// The store removed the token on the first consume and now answers 8, so the error toast
		// shows.
		activity.mHelper.consumeAsync(star, activity.mConsumeFinishedListener);
		settle();
		assertEquals(text(R.string.txt_error_consuming), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, SizzleRun.getConsumedItemType());
	}

	@Test
	public void shareNeedsKakaoTalkAndSendsTheAppLink() throws Exception {
		SizzleRun activity = Robolectric.buildActivity(SizzleRun.class).setup().get();
		callStatic("sendUrlLink");
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing resolves kakaolink yet, so the share shows a toast and starts no activity.
		assertEquals(text(R.string.txt_kakao_not_installed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		ComponentName kakaoTalk = new ComponentName("com.kakao.talk", "com.kakao.talk.Link");
		IntentFilter link = new IntentFilter(Intent.ACTION_VIEW);
		// CATEGORY_DEFAULT is needed because isAvailableIntent queries with MATCH_DEFAULT_ONLY.
		link.addCategory(Intent.CATEGORY_DEFAULT);
		link.addDataScheme("kakaolink");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(kakaoTalk);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(kakaoTalk, link);
		callStatic("sendUrlLink");
		shadowOf(Looper.getMainLooper()).idle();
		Uri sent = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("kakaolink", sent.getScheme());
		// getQueryParameter decodes the values, so they compare directly with the resources.
		assertEquals(text(R.string.txt_kakaomsg), sent.getQueryParameter("msg"));
		assertEquals("com.nordator.SizzleRun", sent.getQueryParameter("appid"));
		assertEquals("1.0", sent.getQueryParameter("appver"));
		assertEquals(text(R.string.app_name), sent.getQueryParameter("appname"));
		String metaInfo = sent.getQueryParameter("metainfo");
		// The meta info carries one entry with os android and one with os ios.
		assertTrue(metaInfo.contains("\"os\":\"android\"") && metaInfo.contains("\"os\":\"ios\""));
	}

	@Test
	public void lifecycleKeepsThePopupAndReleasesItAdDialogAndBilling() throws Exception {
		installStore(new AtomicInteger());
		ActivityController<SizzleRun> controller = Robolectric.buildActivity(SizzleRun.class).setup();
		settle();
		SizzleRun.loadAdPopup();
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		controller.pause().resume();
		assertTrue(popup.isShowing());

		// A result with request code 1 and no data produces no toast.
		controller.get().onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(0, ShadowToast.shownToastCount());
		assertEquals(false, callStatic("isBTVersion"));

		SizzleRun.purchaseItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
		// Destroy empties the popup's layout, dismisses it and the wait dialog, and unbinds the
		// one billing connection.
		assertEquals(0, ((ViewGroup) popup.getContentView()).getChildCount());
		assertFalse(popup.isShowing());
		assertFalse(waitDialog().isShowing());
		// The latest scheduled main-looper task is under 10 s, so the pending 10-second close was
		// not left behind.
		assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().getSeconds() < 10);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}
}
