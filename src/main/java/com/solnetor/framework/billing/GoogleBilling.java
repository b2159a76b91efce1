/*
 * Bridges in-app billing between the game's native code and an IabHelper. Static entry points
 * start setup, query products, launch purchases and read the cached inventory, while listener
 * fields receive IabHelper's asynchronous answers. Every IabHelper call is posted to the UI
 * thread, and every outcome goes back to native code through the on… helpers, which post to the GL
 * thread before calling the matching native method. setup must run first and succeed; until
 * mSetupIsSuccessful is true, the request methods only report failure. requestProducts records
 * which SKUs are consumable in mSkuConsumptionMap, and purchase handling later reads that map to
 * choose between consuming and reporting.
 */
package com.solnetor.framework.billing;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.solnetor.framework.billing.util.IabHelper;
import com.solnetor.framework.billing.util.IabResult;
import com.solnetor.framework.billing.util.Inventory;
import com.solnetor.framework.billing.util.Purchase;
import com.solnetor.framework.billing.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GoogleBilling {	
	static final String TAG = "GoogleBilling";
	/**
	 * Request code given to launchPurchaseFlow; the host activity's results must be passed to
	 * handleActivityResult for IabHelper to see this code again and finish the purchase.
	 */
	static final int RC_REQUEST = 10001;
	
	static IabHelper mHelper;

	/**
	 * Set once setup starts, whether or not setup later succeeds, and never reset, so setup runs
	 * at most once per process.
	 */
	private static boolean sInitialized = false; 
	/**
	 * Turns true only inside the setup callback, so requests made between setup() and that
	 * callback are refused as not ready.
	 */
	static boolean mSetupIsSuccessful = false; 
	
	static Cocos2dxActivity mActivity = null;
	static Inventory mInventory = null;
	
	/**
	 * SKU to consumable flag, filled by requestProducts; entries are added or overwritten, never
	 * removed, so every SKU ever requested is rescanned after each inventory query.
	 */
	static Map<String, Boolean> mSkuConsumptionMap = new HashMap<String, Boolean>();

	/**
	 * A second call only logs an error and returns, even after a failed first attempt;
	 * Cocos2dxActivity.getInstance() must already be set, because mActivity is used by every later
	 * call.
	 */
	public static void setup(String publicKey) {
		if (sInitialized) {
			complain("You are trying to initialize Billing again!");
			return;
		}

		Log.d(TAG, "Setup: " + publicKey);
		
		mActivity = Cocos2dxActivity.getInstance();
		mHelper = new IabHelper(mActivity, publicKey);

		mHelper.enableDebugLogging(true);
		
		mSetupIsSuccessful = false;
		sInitialized = true;

		// Hooks up this Activity to the Google Play Billing Service. Required to make any billing calls.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					// mSetupIsSuccessful stays false, so every later request takes its not-ready
					// branch.
					onSetup(false);
					return;
				}

				else { 
					Log.d(TAG, "Setup successful.");
					mSetupIsSuccessful = true;
					onSetup(true);
				}
			}
		});
	}
	
	/**
	 * Returns false while billing is not ready, so the caller can treat the result as its own;
	 * otherwise IabHelper decides whether the request code belongs to a purchase flow.
	 */
	public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (sInitialized && mSetupIsSuccessful)	{
			return mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return false;
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished, inv: " + inventory);

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				onProductsRequestResult(false);
				return;
			}

			/*
			 * Check for items we own. Each purchase goes through
			 * processCompletedPurchase(), which calls verifyDeveloperPayload().
			 */
			Log.d(TAG, "Query inventory was successful.");
			// The inventory is cached before success is posted to native code, so getProductPrice,
			// getProductsCount and isPurchased already have data when the native callback runs.
			mInventory = inventory;
			Log.d(TAG, "Initial inventory query finished.");
			
			onProductsRequestResult(true);

			// Every recorded SKU is rechecked, so purchases already owned are consumed or reported
			// just like new ones; a SKU with no purchase reaches processCompletedPurchase as null
			// and produces no report.
			for (String currentSKU : mSkuConsumptionMap.keySet())
			{
				Purchase purchase = mInventory.getPurchase(currentSKU);
				processCompletedPurchase(purchase);
			}
		}
	};
	
	/**
	 * Pairs productsSKU[i] with productsConsumption[i]; a null or shorter flag array makes the
	 * extra SKUs non-consumable. Example: SKUs {a, b, c} with flags {true} records a=true,
	 * b=false, c=false. A null productsSKU still queries, with an empty list.
	 */
	public static void requestProducts(String[] productsSKU, boolean[] productsConsumption) {
		if (sInitialized && mSetupIsSuccessful) {
			Log.d(TAG, "Querying inventory.");
			final List<String> skus = new ArrayList<String>();
			
			if (productsSKU != null)
			{
				for (int i = 0; i < productsSKU.length; i++) {
					String sku = productsSKU[i];
					skus.add(sku);
					boolean consumable = false;
					if (productsConsumption != null && i < productsConsumption.length)
					{
						consumable = productsConsumption[i];
					}
					Log.d(TAG, "  sku=" + sku + "\tconsumable=" + (consumable ? "1" : "0"));
					mSkuConsumptionMap.put(sku, consumable);
				}
			}

			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// The true argument asks for SKU details as well as owned purchases, which
					// getProductPrice and getProductsCount rely on.
					mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
				}
			});			
		} else {
			complain("Billing is not ready!");
			onProductsRequestResult(false);
		}
	}
	
	/**
	 * Returns null before the first successful query or for a SKU without details; otherwise the
	 * formatted price string.
	 */
	public static String getProductPrice(String sku) {
		if (mInventory != null)
		{
			SkuDetails details = mInventory.getSkuDetails(sku);
			if (details != null)
			{
				return details.getPrice();
			}
		}

		return null;
	}
	
	/**
	 * 0 until an inventory query has succeeded.
	 */
	public static int getProductsCount() {
		if (mInventory != null)
		{
			return mInventory.getNumberOfSkus();
		}
		
		return 0;
	}
	
	/**
	 * Answers from the cached inventory only, so it is false before the first successful query.
	 */
	public static boolean isPurchased(String sku) {
		if (mInventory != null)
		{
			return mInventory.hasPurchase(sku);
			
		}
		
		return false;
	}
	
	/**
	 * Buys as the "inapp" type with an empty developer payload; the outcome arrives in
	 * mPurchaseFinishedListener once handleActivityResult has been fed the activity result.
	 */
	public static void purchase(final String sku) {
		if (sInitialized && mSetupIsSuccessful) {
			Log.d(TAG, "Launching purchase " + sku);
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					mHelper.launchPurchaseFlow(mActivity, sku, "inapp", RC_REQUEST, mPurchaseFinishedListener, "");
				}
			});			
		} else {
			complain("Billing is not ready!");
			onPurchaseResult(sku, false);
		}
	}

	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				// A failed purchase may carry no Purchase object, in which case native code
				// receives a null SKU.
				onPurchaseResult(((purchase != null) ? purchase.getSku() : null), false);
				return;
			}

			boolean isSuccess = processCompletedPurchase(purchase);
			
			if (isSuccess)
			{
				Log.d(TAG, "Purchase successful.");
			}
			
		}
	};
	
	/**
	 * Returns true when a non-null purchase passes verifyDeveloperPayload. Consumable SKUs are
	 * consumed first and reported from mConsumeFinishedListener; all others, including SKUs never
	 * given to requestProducts (map lookup is null), are reported as successful at once.
	 */
	static boolean processCompletedPurchase(final Purchase purchase) {
		boolean isSuccess = false;
		
		if (purchase != null)
		{
			final String sku = purchase.getSku();
			
			isSuccess = verifyDeveloperPayload(purchase);

			if (isSuccess) {
				// Consumable products are consumed before being reported; others are reported directly.
				Boolean isConsumable = mSkuConsumptionMap.get(sku);
				if (isConsumable != null && isConsumable) {
					
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
					});
				} else
				{
					onPurchaseResult(sku, true);
				}
			} else {
				// Bad purchase due to verification.
				mInventory.erasePurchase(sku);
				onPurchaseResult(sku, false);
			}
		}
		else
		{
			isSuccess = false;
		}
		
		return isSuccess;
	}

	// Called to verify a purchase
	static boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}
	
	// Listener that's called when we finish consumption of purchase
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			if (result.isSuccess()) {
				// successfully consumed.
				Log.d(TAG, "Consumption successful. Provisioning.");
				// Success for a consumable is reported only after its consume call succeeds.
				onPurchaseResult(purchase.getSku(), true);
			}
			else {
				complain("Error while consuming: " + result);
			}
			
			Log.d(TAG, "End consumption flow.");
		}
	};
	
	/**
	 * Reports only from the readiness flags; owned purchases reach native code through the
	 * inventory scan in mGotInventoryListener, not here.
	 */
	public static void requestPreviousPurchases() {
		if (sInitialized && mSetupIsSuccessful) {
			onPurchasedProductsRequestResult(true);
		} else {
			complain("Billing is not ready!");
			onPurchasedProductsRequestResult(false);
		}
	}
	
    static void complain(String message) {
        Log.e(TAG, "**** Error: " + message);
    }

    static void alert(final String message) {
    	if (mActivity != null)
    	{
    		mActivity.runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    		        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
    		        bld.setMessage(message);
    		        bld.setNeutralButton("OK", null);
    		        bld.create().show();
    			}
    		});
    	}
    }
    
    /**
     * Results are handed to native code on the GL thread rather than the UI or billing callback
     * thread that produced them; mActivity must be set for the post.
     */
    private static void onSetup(final boolean result) {
    	mActivity.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				onSetupNative(result);
			}
		});
    }
    
    private static void onProductsRequestResult(final boolean result) {
    	mActivity.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				onProductsRequestResultNative(result);
			}
		});
    }
    
    private static void onPurchaseResult(final String sku, final boolean result) {
    	mActivity.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				onPurchaseResultNative(sku, result);
			}
		});
    }

    private static void onPurchasedProductsRequestResult(final boolean result) {
    	mActivity.runOnGLThread(new Runnable()
		{
			@Override
			public void run()
			{
				onPurchasedProductsRequestResultNative(result);
			}
		});
    }
    
    //=======================================
    // Native Methods
    //=======================================
    
    private static native void onSetupNative(boolean result);
    
    /**
     * These methods are implemented in native code and bound by JNI name, so renaming them or
     * moving this class breaks the link.
     */
    private static native void onProductsRequestResultNative(boolean result);
    
    private static native void onPurchaseResultNative(String sku, boolean result);
    
    private static native void onPurchasedProductsRequestResultNative(boolean result);
    
}
