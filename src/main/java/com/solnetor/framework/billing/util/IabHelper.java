/*
 * Wraps Play's in-app billing service (API version 3) in listener callbacks. startSetup binds to
 * the service and stores the binder in mService. Every later call goes straight through mService,
 * so setup must have connected first. launchPurchaseFlow saves a request code and listener, and
 * handleActivityResult later matches them, reads the result and checks its signature with verify.
 * queryInventoryAsync and consumeAsync run on the calling thread and call their listener before
 * returning. Only the setup result can arrive later, once the system delivers the connection.
 */
package com.solnetor.framework.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;

public class IabHelper {
	static final String TAG = "IabHelper";
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * These are Play billing's response codes. IabResult.isSuccess treats only BILLING_OK as
	 * success.
	 */
	static final int BILLING_OK = 0;
	static final int BILLING_USER_CANCELED = 1;
	static final int BILLING_UNAVAILABLE = 3;
	static final int BILLING_ERROR = 6;

	Context mContext;
	String mPackageName;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected. Stays null until a
	 * connection arrives.
	 */
	IInAppBillingService mService;

	/**
	 * These two fields hold the one pending purchase. handleActivityResult clears the listener, so
	 * only the first matching result is handled.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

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

	public IabHelper(Context ctx, String base64PublicKey) {
		// Uses the application context, so the binding is not tied to the lifetime of the activity
		// that was passed in.
		mContext = ctx.getApplicationContext();
		mPackageName = ctx.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable."));
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, "Billing v3 support checked."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(BILLING_ERROR, e.toString()));
				}
			}
		};
		// setPackage makes the intent explicit, which recent Android versions require for
		// bindService.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails, for example with no Play Store installed, asInterface(null) gives
		// null, so the listener gets BILLING_UNAVAILABLE at once. On success, the result arrives
		// only when the system delivers onServiceConnected.
		if (!mContext.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
			serviceConn.onServiceConnected(null, null);
		}
	}

	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		try {
			// A non-OK bundle ends the flow without touching mRequestCode or mPurchaseListener, so
			// an earlier pending purchase stays in place.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, itemType, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The listener is saved before the intent starts, so a result delivered at once is
			// still matched.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_ERROR, e.toString()), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false so the caller can pass the result on. It does this when no purchase is
		// pending or when the code differs, such as RESULT_REQUEST + 1 for a flow started with
		// RESULT_REQUEST.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		// Maps RESULT_CANCELED to 1 and any other non-OK result to 6. A RESULT_OK with no
		// RESPONSE_CODE extra counts as 0 (success).
		int response = resultCode == Activity.RESULT_CANCELED ? BILLING_USER_CANCELED : resultCode != Activity.RESULT_OK ? BILLING_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_OK);
		try {
			if (response != BILLING_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Purchase not completed."), null);
			} else {
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				// The JSON is parsed before verification, so malformed data ends in the catch with
				// a null purchase.
				Purchase purchase = new Purchase(purchaseData);
				boolean verified = verify(purchaseData, dataSignature);
				// A failed signature still passes the parsed purchase along, but with
				// BILLING_ERROR, so callers must check the result and not just the purchase.
				listener.onIabPurchaseFinished(new IabResult(verified ? BILLING_OK : BILLING_ERROR, verified ? "Success." : "Signature verification failed."), purchase);
			}
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_ERROR, e.toString()), null);
		}
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		int response;
		try {
			// Asks only for in-app items, with a null continuation token, so only the first page
			// of purchases is read.
			Bundle ownedItems = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
			response = ownedItems.getInt(RESPONSE_CODE);
			if (response == BILLING_OK) {
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists are paired by index. A purchase whose signature
				// fails is logged and left out, but the response stays OK.
				for (int i = 0; i < purchaseDataList.size(); i++) {
					String json = purchaseDataList.get(i);
					if (verify(json, signatureList.get(i))) {
						inv.addPurchase(new Purchase(json));
					} else {
						Log.w(TAG, "Signature not verified, left out: " + json);
					}
				}
			}
			if (response == BILLING_OK && querySkuDetails) {
				// Owned skus come first, then moreSkus. The LinkedHashSet drops duplicates and
				// keeps that order. For example, owned [gems] plus [coins, gems] gives [gems,
				// coins].
				LinkedHashSet<String> skus = new LinkedHashSet<String>(inv.mPurchaseMap.keySet());
				skus.addAll(moreSkus);
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle skuDetails = mService.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, querySkus);
				// This overwrites the purchase response. If the details call fails, the purchases
				// already read are dropped and the listener gets a null inventory.
				response = skuDetails.getInt(RESPONSE_CODE);
				if (response == BILLING_OK) {
					for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
						inv.addSkuDetails(new SkuDetails(json));
					}
				}
			}
		} catch (RemoteException | JSONException e) {
			response = BILLING_ERROR;
		}
		boolean ok = response == BILLING_OK;
		listener.onQueryInventoryFinished(new IabResult(response, "Inventory refreshed: " + ok), ok ? inv : null);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		IabResult result;
		try {
			// The outcome is only reported, not checked. The listener gets the purchase back with
			// whatever code the service returns.
			int response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
			result = new IabResult(response, "Consumed sku " + purchase.getSku() + ": " + (response == BILLING_OK));
		} catch (RemoteException e) {
			result = new IabResult(BILLING_ERROR, e.toString());
		}
		listener.onConsumeFinished(purchase, result);
	}

	/**
	 * Decodes the stored key as a Base64 X.509 RSA public key and checks a SHA1withRSA signature
	 * over the data's default-charset bytes. Any exception, such as a null or non-Base64 signature
	 * or a bad key, gives false.
	 */
	boolean verify(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature not verified: " + e);
			return false;
		}
	}
}
