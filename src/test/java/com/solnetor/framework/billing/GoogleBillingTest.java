/*
 * Tests GoogleBilling by checking the native callbacks that NativeSide records, in order. Before
 * each test, setUp clears static state, makes a fresh RSA key pair and starts the activity. Each
 * test then installs a fake store and runs setup with the Base64 public key. PaidStore extends the
 * free catalogue store so purchases and owned items can succeed, and sign produces signatures that
 * IabHelper.verify accepts only for the exact purchase JSON.
 */
package com.solnetor.framework.billing;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
	static final Map<String, String> CATALOG = Map.of("coins", "$0.99", "gems", "$4.99");

	/**
	 * Returns OK buy intents, hands back the owned and signature lists as they stand at call time,
	 * and records consumed tokens with a 0 response.
	 */
	static class PaidStore extends InAppBillingService {
		final ArrayList<String> mOwned = new ArrayList<String>();
		final ArrayList<String> mSignatures = new ArrayList<String>();
		final List<String> mConsumed = new ArrayList<String>();

		PaidStore() {
			super(CATALOG);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle bundle = response(0);
			// FLAG_IMMUTABLE is needed because recent Android versions reject PendingIntents that
			// declare no mutability.
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle bundle = response(0);
			bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", mOwned);
			bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", mSignatures);
			return bundle;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			mConsumed.add(purchaseToken);
			return 0;
		}
	}

	KeyPair mKeys;

	@Before
	public void setUp() throws Exception {
		// Clears GoogleBilling's static flag so each test's first setup takes effect. Otherwise
		// state from earlier tests would carry over.
		ReflectionHelpers.setStaticField(GoogleBilling.class, "sInitialized", false);
		NativeSide.sCalls.clear();
		// A new key per test. The public half is passed to setup, and the private half signs in
		// sign().
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Robolectric.buildActivity(Cocos2dxActivity.class).setup();
	}

	void setup(InAppBillingService store) {
		// A null store installs nothing, so bindService fails and setup reports failure at once.
		if (store != null) {
			GameHost.installPlayStore(store);
		}
		GoogleBilling.setup(Base64.getEncoder().encodeToString(mKeys.getPublic().getEncoded()));
		GameHost.idle();
	}

	/**
	 * For example, "coins" gives {"productId":"coins","purchaseToken":"token-coins"}.
	 */
	static String purchaseJson(String sku) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	/**
	 * Signs the JSON of signedSku, not of the sku bought. Signing another sku's JSON gives a
	 * signature that fails verification.
	 */
	String sign(String sku) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(mKeys.getPrivate());
		signature.update(purchaseJson(sku).getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * Returns whatever handleActivityResult returns, which is false when the request code does not
	 * match the pending purchase.
	 */
	boolean buy(String sku, int requestCode, String signedSku) throws Exception {
		GoogleBilling.purchase(sku);
		return GoogleBilling.handleActivityResult(requestCode, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseJson(sku)).putExtra("INAPP_DATA_SIGNATURE", sign(signedSku)));
	}

	@Test
	public void setupOnceThenCatalogueProductsAndUnpaidPurchaseFails() {
		setup(new InAppBillingService(CATALOG));
		// The second setup must be ignored: only one "onSetup true" is expected.
		setup(new InAppBillingService(CATALOG));
		GoogleBilling.requestProducts(new String[] {"coins", "gems", "unknown"}, new boolean[] {true});
		assertEquals(2, GoogleBilling.getProductsCount());
		assertEquals("$4.99", GoogleBilling.getProductPrice("gems"));
		// "unknown" is not in the catalogue, so it gets no details. That is why the count is 2 and
		// its price is null.
		assertNull(GoogleBilling.getProductPrice("unknown"));
		assertFalse(GoogleBilling.isPurchased("coins"));
		// The plain store answers getBuyIntent with a non-zero code, so the purchase fails.
		GoogleBilling.purchase("coins");
		assertEquals(List.of("onSetup true", "onProductsRequestResult true", "onPurchaseResult null false"), NativeSide.sCalls);
	}

	@Test
	public void callsFailWithoutPlayService() {
		setup(null);
		GoogleBilling.requestProducts(new String[] {"coins"}, null);
		GoogleBilling.purchase("coins");
		GoogleBilling.requestPreviousPurchases();
		assertEquals(List.of("onSetup false", "onProductsRequestResult false", "onPurchaseResult coins false", "onPurchasedProductsRequestResult false"), NativeSide.sCalls);
	}

	@Test
	public void paidPurchasesAndOwnedItemsNeedValidSignature() throws Exception {
		PaidStore store = new PaidStore();
		store.mOwned.addAll(List.of(purchaseJson("gems"), purchaseJson("coins")));
		// Both signatures are over the gems JSON, so the coins entry fails verification and is
		// left out of the inventory.
		store.mSignatures.addAll(List.of(sign("gems"), sign("gems")));
		setup(store);
		GoogleBilling.requestProducts(new String[] {"coins", "gems"}, new boolean[] {true, false});
		GoogleBilling.requestPreviousPurchases();
		assertTrue(GoogleBilling.isPurchased("gems"));
		assertFalse(GoogleBilling.isPurchased("coins"));
		assertTrue(buy("coins", GoogleBilling.RC_REQUEST, "coins"));
		assertTrue(buy("gems", GoogleBilling.RC_REQUEST, "gems"));
		// The wrong request code is not handled, so nothing is recorded. The next buy, with the
		// right code but a gems signature, then fails verification.
		assertFalse(buy("coins", GoogleBilling.RC_REQUEST + 1, "coins"));
		assertTrue(buy("coins", GoogleBilling.RC_REQUEST, "gems"));
		// Only the successful coins purchase is consumed. This goes with the flags {true, false}
		// passed for coins and gems; the gems purchase stays unconsumed.
		assertEquals(List.of("token-coins"), store.mConsumed);
		assertEquals(List.of("onSetup true", "onProductsRequestResult true", "onPurchaseResult gems true", "onPurchasedProductsRequestResult true",
				"onPurchaseResult coins true", "onPurchaseResult gems true", "onPurchaseResult coins false"), NativeSide.sCalls);
	}
}
