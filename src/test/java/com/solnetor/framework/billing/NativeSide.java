// Stands in for the game's C++ side: GoogleBilling's four native callbacks land here, printed and recorded.
package com.solnetor.framework.billing;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleBilling.class)
public class NativeSide {
	/**
	 * Static and shared, so GoogleBillingTest clears it before each test. Entries read like
	 * "onPurchaseResult coins true".
	 */
	static final List<String> sCalls = new ArrayList<String>();

	static void record(String call) {
		// Also printed, so GameHost's output shows the callbacks among its own lines.
		System.out.println("native " + call);
		sCalls.add(call);
	}

	@Implementation
	protected static void onSetupNative(boolean result) {
		record("onSetup " + result);
	}

	@Implementation
	protected static void onProductsRequestResultNative(boolean result) {
		record("onProductsRequestResult " + result);
	}

	@Implementation
	protected static void onPurchaseResultNative(String sku, boolean result) {
		record("onPurchaseResult " + sku + " " + result);
	}

	@Implementation
	protected static void onPurchasedProductsRequestResultNative(boolean result) {
		record("onPurchasedProductsRequestResult " + result);
	}
}
