/*
 * Reads productId and purchaseToken from a purchase's JSON. A missing key gives an empty string,
 * and malformed JSON throws.
 */
package com.solnetor.framework.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mSku;
	String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}
}
