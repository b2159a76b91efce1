/*
 * Drives Google Mobile Ads interstitials and a bottom banner for a cocos2d-x activity through
 * static calls. initInterstitial must run first: it stores the activity and, on the UI thread,
 * builds the interstitial, a reusable request and a listener that keeps isLoaded and sIsShowed in
 * step with ad events. The preload, show and query methods do nothing until then. showBanner
 * creates the banner on first use and loads a fresh request on each call, while pause, resume and
 * destroy forward lifecycle calls to it when it exists. memoryLog writes native, Java heap and
 * system memory figures to the log.
 */
package org.cocos2dx.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Debug;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobPlugin {

	private static final String TAG = "cocos2d.adMob";

	/**
	 * Replaced by the id passed to the first initInterstitial call.
	 */
	static String MY_INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
	private final static String MY_BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
	
	static InterstitialAd interstitial = null;	
	private static AdView adView = null;

	private static boolean sInitialized = false;
	/**
	 * True from onAdOpened until onAdClosed.
	 */
	static boolean sIsShowed = false;

	static AdRequest adRequest = null;
	/**
	 * Set by onAdLoaded and cleared on a failed load and when the ad opens, since a shown
	 * interstitial has to be loaded again before the next show.
	 */
	static boolean isLoaded = false;
	
	/**
	 * All figures are bytes divided by 1024, so kilobytes. Java heap used is total minus free:
	 * total 8192 and free 2048 logs 6144 used.
	 */
	public static void memoryLog() {

		long MEM_Heap_Alloc_Size = Debug.getNativeHeapAllocatedSize()/1024;
		long MEM_Heap_Size = Debug.getNativeHeapSize()/1024;
		long MEM_Heap_Free_Size = Debug.getNativeHeapFreeSize()/1024;
		long dalvik_Free_Size = Runtime.getRuntime().freeMemory()/1024;
		long dalvik_Total_Size = Runtime.getRuntime().totalMemory()/1024;
		ActivityManager am = (ActivityManager) Cocos2dxActivity.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		long linux_available = mi.availMem/1024;
		long linux_threshold = mi.threshold/1024;


		Log.i("MEMORY", String.format("native:%,7d of %,7d kb (%,7d free) \ndalvik:%,7d of %,7d kb (%,7d free)\nlinux avail:%,7d th:%,7d low:%b\n", MEM_Heap_Alloc_Size, MEM_Heap_Size, MEM_Heap_Free_Size, dalvik_Total_Size - dalvik_Free_Size, dalvik_Total_Size, dalvik_Free_Size,linux_available,linux_threshold,mi.lowMemory) );

	}

	static Cocos2dxActivity activity = null;

	public static void initInterstitial(String posterId) {

		Log.i(TAG, "initInterstitial");

		// Later calls return at once and keep the first ad unit id.
		if (sInitialized == true) return;

		activity = Cocos2dxActivity.getInstance();
		MY_INTERSTITIAL_ID = posterId;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				interstitial = new InterstitialAd(activity);
				interstitial.setAdUnitId(MY_INTERSTITIAL_ID);
				adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						super.onAdClosed();
						sIsShowed = false;
						Log.i(TAG, "AdListener.onAdClosed");
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);
						isLoaded = false;
						Log.i(TAG, "AdListener.onAdFailedToLoad");
					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						Log.i(TAG, "AdListener.onAdLeftApplication");
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						isLoaded = true;
						Log.i(TAG, "AdListener.onAdLoaded");
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
						sIsShowed = true;
						isLoaded = false;
						Log.i(TAG, "AdListener.onAdOpened");
					}
				});
			}
		});
		// Set right after posting; the other interstitial methods also post to the UI thread, so
		// their Runnables run after the one that creates interstitial.
		sInitialized = true;
		memoryLog();
	}

	public static void showInterstitial() {

		Log.i(TAG, "showInterstitial");

		memoryLog();

		if (sInitialized == false) return;

		activity.runOnUiThread(new Runnable() {
			public void run() {

				// Nothing is shown unless an ad has finished loading, so callers need
				// preloadInterstitial first.
				if (interstitial.isLoaded()) {
					interstitial.show();
				}
			}
		});
	}

	public static void preloadInterstitial() {

		Log.i(TAG, "preloadInterstitial");

		memoryLog();
		if (sInitialized == false) return;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Reuses the request built in initInterstitial for every load.
				interstitial.loadAd(adRequest);
			}
		});
		
	}

	public static boolean isInterstitialPreloaded() {

		boolean preloaded = false;

		// The answer is read from isLoaded as it stands now; the posted check of
		// interstitial.isLoaded() runs later on the UI thread and only affects later calls.
		if (sInitialized == false) return preloaded;

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (interstitial.isLoaded()) {
					isLoaded = true;
				}
			}
		});

		if (isLoaded) {
			Log.i(TAG, "isInterstitialPreloaded = TRUE");
			preloaded = true;
		} else {
			Log.i(TAG, "isInterstitialPreloaded = FALSE");
			preloaded = false;
		}

		return preloaded;
	}

	/**
	 * True only while an opened interstitial has not yet been closed, as reported by the listener.
	 */
	public static boolean isInterstitialActive() {

		if (sInitialized == false) return false;

		return sIsShowed;

	}

	private class AdmobListener extends AdListener {
		@Override
		public void onAdClosed() {
			super.onAdClosed();
			sIsShowed = false;
			Log.i(TAG, "AdListener.onAdClosed");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
			isLoaded = false;
			Log.i(TAG, "AdListener.onAdFailedToLoad");
		}

		@Override
		public void onAdLeftApplication() {
			super.onAdLeftApplication();
			Log.i(TAG, "AdListener.onAdLeftApplication");
		}

		@Override
		public void onAdLoaded() {
			super.onAdLoaded();
			isLoaded = true;
			Log.i(TAG, "AdListener.onAdLoaded");
		}

		@Override
		public void onAdOpened() {
			super.onAdOpened();
			sIsShowed = true;
			isLoaded = false;
			Log.i(TAG, "AdListener.onAdOpened");
		}

	}

	/**
	 * Does nothing until showBanner has created the banner view; resume and destroy behave the
	 * same way.
	 */
	public static void pause() {
		Log.i(TAG, "pause");
		if (adView != null) {
			Log.i(TAG, "adview.pause");
			adView.pause();
		}
	}

	public static void destroy() {
		Log.i(TAG, "destroy");
		if (adView != null) {
			Log.i(TAG, "adview.destroy");
			adView.destroy();
		}
	}

	public static void resume() {
		Log.i(TAG, "resume");
		if (adView != null) {
			Log.i(TAG, "adview.resume");
			adView.resume();
		}
	}

	/**
	 * Works without initInterstitial by fetching the activity if none is stored. The first call
	 * builds a smart banner inside a new RelativeLayout added to the activity's mFrameLayout,
	 * aligned to the bottom at wrap-content size. Later calls reuse that view, load a fresh ad and
	 * make it visible again after hideBanner.
	 */
	public static void showBanner() {

		if (activity == null){
			activity = Cocos2dxActivity.getInstance();
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				if(adView == null){

					try {
						adView = new AdView(activity);                       
						adView.setAdSize(AdSize.SMART_BANNER);
						adView.setAdUnitId(MY_BANNER_ID);

						// Banner sits at the bottom of the game's frame layout.
						RelativeLayout relativeLayout = new RelativeLayout(activity);
						activity.mFrameLayout.addView(relativeLayout);

						RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						adViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						relativeLayout.addView(adView, adViewParams);

					} catch (Exception e) {
						Log.e("AdmobPlugin", e.toString());
					}
				}

				// This local request is separate from the static adRequest used by the
				// interstitial.
				AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
				adView.loadAd(adRequest); 
				adView.setBackgroundColor(Color.BLACK);
				adView.setBackgroundColor(Color.TRANSPARENT);
				adView.setVisibility(AdView.VISIBLE);
			}
		});
								
	}

	/**
	 * GONE takes the banner out of the layout but keeps the view, so showBanner can reuse it.
	 */
	public static void hideBanner() {

		Cocos2dxActivity.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if(adView != null){
					adView.setVisibility(AdView.GONE);
				}
			}
		});


	}



}
