/*
 * Runs the billing and ad plug-ins end to end against the fake Play service and prints each result
 * instead of asserting. The catalogue, the skus and the interstitial unit come from the system
 * properties catalog, skus and interstitial, with defaults. Its installPlayStore and idle helpers
 * are shared with GoogleBillingTest.
 */
package com.solnetor.framework.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cocos2dx.lib.AdmobPlugin;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
	/**
	 * Registers the service under the same action and package that IabHelper.startSetup binds
	 * with. It must run before setup, or the bind finds nothing.
	 */
	static void installPlayStore(IBinder service) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	/**
	 * Runs queued main-looper work, such as the posted onServiceConnected that delivers the setup
	 * result.
	 */
	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	static void print(String call, Object value) {
		System.out.println(call + " = " + value);
	}

	@Test
	public void run() {
		ShadowLog.stream = System.out;
		Map<String, String> catalog = new LinkedHashMap<String, String>();
		// Parses entries like "coins=$0.99,gems=$4.99" into coins→$0.99 and gems→$4.99. The split
		// limit of 2 keeps any later "=" in the price. An entry with no "=" throws.
		for (String product : System.getProperty("catalog", "coins=$0.99,gems=$4.99").split(",")) {
			String[] pair = product.split("=", 2);
			catalog.put(pair[0], pair[1]);
		}
		installPlayStore(new InAppBillingService(catalog));
		Robolectric.buildActivity(Cocos2dxActivity.class).setup();

		// The default list is the catalogue keys plus "unknown", which is not in the catalogue, so
		// its price should print null.
		String[] skus = System.getProperty("skus", String.join(",", catalog.keySet()) + ",unknown").split(",");
		GoogleBilling.setup("host-public-key");
		// Lets the service connection arrive before products are requested.
		idle();
		GoogleBilling.requestProducts(skus, new boolean[] {true});
		print("getProductsCount()", GoogleBilling.getProductsCount());
		for (String sku : skus) {
			print("getProductPrice(" + sku + ")", GoogleBilling.getProductPrice(sku));
			print("isPurchased(" + sku + ")", GoogleBilling.isPurchased(sku));
		}
		// Against this store, getBuyIntent never returns a buy intent, so the purchase is reported
		// as failed.
		GoogleBilling.purchase(skus[0]);
		GoogleBilling.requestPreviousPurchases();

		AdmobPlugin.initInterstitial(System.getProperty("interstitial", "sample-interstitial-unit"));
		AdmobPlugin.preloadInterstitial();
		print("isInterstitialPreloaded()", AdmobPlugin.isInterstitialPreloaded());
		AdmobPlugin.showInterstitial();
		print("isInterstitialActive()", AdmobPlugin.isInterstitialActive());
		// The dialog exists only if an interstitial was shown. idle() then delivers the dismiss,
		// which marks the ad closed.
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
			idle();
		}
		print("isInterstitialActive()", AdmobPlugin.isInterstitialActive());
		AdmobPlugin.showBanner();
		AdmobPlugin.hideBanner();
		AdmobPlugin.pause();
		AdmobPlugin.resume();
		AdmobPlugin.destroy();
		AdmobPlugin.memoryLog();
	}
}
