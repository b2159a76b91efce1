/*
 * Collects one inventory query's results, keyed by sku: sku details and verified purchases, which
 * IabHelper adds. A second entry for the same sku replaces the first. Getters give null for an
 * unknown sku, and getNumberOfSkus counts details only.
 */
package com.solnetor.framework.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	public int getNumberOfSkus() {
		return mSkuMap.size();
	}

	void addSkuDetails(SkuDetails details) {
		mSkuMap.put(details.getSku(), details);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
