/*
 * Reads productId and price from sku details JSON. Missing keys give empty strings, and malformed
 * JSON throws JSONException.
 */
package com.solnetor.framework.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
