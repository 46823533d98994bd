/*
 * Checks IabHelper against the in-memory store with two fresh RSA key pairs. The helper trusts
 * appKey's public half, so purchases the store signs with otherKey must be refused. setUp binds
 * the helper, waits with settle and asserts that setup succeeded. The listener fields keep the
 * last callback's values for each test to read.
 */
package com.nordator.util;

import static com.nordator.SizzleRun.SizzleRunTest.installStore;
import static com.nordator.SizzleRun.SizzleRunTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The billing helper's rules, against the store stand-in and a key pair the test makes. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
	KeyPair appKey;
	KeyPair otherKey;
	InAppBillingService store;
	IabHelper helper;
	/**
	 * Shared by every listener, and each callback overwrites it.
	 */
	IabResult lastResult;
	Purchase lastPurchase;
	Inventory lastInventory;

	final IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			lastResult = result;
			lastPurchase = info;
		}
	};

	@Before
	public void setUp() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		appKey = generator.generateKeyPair();
		otherKey = generator.generateKeyPair();
		store = installStore(new AtomicInteger());
		// getEncoded gives the X.509 form that verifyPurchase reads through X509EncodedKeySpec.
		// NO_WRAP keeps it on one line.
		helper = new IabHelper(RuntimeEnvironment.getApplication(),
				Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP));
		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				lastResult = result;
			}
		});
		settle();
		assertTrue(lastResult.isSuccess());
	}

	/**
	 * Carries the same extras the store's buy intent has, so pay works without a buy screen.
	 */
	Intent buyIntent(String sku) {
		return new Intent().putExtra("packageName", "com.nordator.SizzleRun").putExtra("sku", sku)
				.putExtra("developerPayload", "payload");
	}

	/**
	 * Queries, waits, and asserts success before handing back the inventory.
	 */
	Inventory queryInventory() throws InterruptedException {
		helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				lastResult = result;
				lastInventory = inv;
			}
		});
		settle();
		assertTrue(lastResult.isSuccess());
		return lastInventory;
	}

	@Test
	public void inventoryKeepsVerifiedPurchasesAndConsumeRemovesThem() throws Exception {
		store.pay(buyIntent("sizzlerun_star_1"), appKey.getPrivate());
		store.pay(buyIntent("sizzlerun_star_2"), otherKey.getPrivate());
		Inventory inventory = queryInventory();
		Purchase star = inventory.getPurchase("sizzlerun_star_1");
		assertEquals("payload", star.getDeveloperPayload());
		// The store holds star_2, but its signature is otherKey's, so the helper drops it.
		assertNull(inventory.getPurchase("sizzlerun_star_2"));

		helper.consumeAsync(star, new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				lastResult = result;
			}
		});
		settle();
		assertTrue(lastResult.isSuccess());
		// The consume removed the token from the store, so a fresh query no longer has star_1.
		assertNull(queryInventory().getPurchase("sizzlerun_star_1"));
	}

	@Test
	public void buyResultCountsOnlyWithTheAppKeysSignature() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper.launchPurchaseFlow(activity, "sizzlerun_star_4", 10001, purchaseListener, "payload");
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals("sizzlerun_star_4", buy.getStringExtra("sku"));
		// The result belongs to the pending flow, so it returns true, yet reports -1003 with no
		// purchase.
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, store.pay(buy, otherKey.getPrivate())));
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, lastResult.getResponse());
		assertNull(lastPurchase);

		helper.launchPurchaseFlow(activity, "sizzlerun_star_5", 10001, purchaseListener, "payload");
		buy = shadowOf(activity).getNextStartedActivity();
		// A foreign request code returns false and leaves the pending flow, so the next call still
		// matches.
		assertFalse(helper.handleActivityResult(42, Activity.RESULT_OK, null));
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, store.pay(buy, appKey.getPrivate())));
		assertTrue(lastResult.isSuccess());
		assertEquals("sizzlerun_star_5", lastPurchase.getSku());
	}

	@Test
	public void callsAfterDisposeAnswerAFailure() throws Exception {
		helper.dispose();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		helper.launchPurchaseFlow(activity, "sizzlerun_star_1", 10001, purchaseListener, "payload");
		// dispose nulled the service, so the launch reports code 3 and starts no activity.
		assertEquals(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, lastResult.getResponse());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// No flow is pending after dispose, so the result is not taken.
		assertFalse(helper.handleActivityResult(10001, Activity.RESULT_OK, null));
	}
}
