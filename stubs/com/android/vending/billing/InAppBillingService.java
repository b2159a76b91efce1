// Stand-in for Play's billing service (the Play Store app): it sells a catalogue (sku -> price)
// but takes no payment, so nobody owns anything. It signs nothing and holds no key.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	final Map<String, String> mCatalog;

	public InAppBillingService(Map<String, String> catalog) {
		mCatalog = catalog;
	}

	public static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mCatalog.containsKey(sku)) {
				details.add(new JSONObject(Map.of("productId", sku, "type", type, "price", mCatalog.get(sku), "title", sku)).toString());
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Never returns a BUY_INTENT, unlike Play. A catalogued sku gets 1 (user cancelled), and
		// any other sku gets another non-zero code.
		return response(mCatalog.containsKey(sku) ? 1 : 4);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return 8;
	}
}
