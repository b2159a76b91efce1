/*
 * Tests AdmobPlugin against the ad stubs: the interstitial life cycle, an empty unit id, banner
 * placement and life cycle, and memory logging. setUp resets the plug-in's static state and builds
 * a fresh Cocos2dxActivity, so the banner is added to that activity's frame layout.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdmobPluginTest {
	Cocos2dxActivity mActivity;

	@Before
	public void setUp() {
		// Clears static state left by earlier tests, so initInterstitial and banner setup start
		// fresh.
		ReflectionHelpers.setStaticField(AdmobPlugin.class, "sInitialized", false);
		AdmobPlugin.activity = null;
		mActivity = Robolectric.buildActivity(Cocos2dxActivity.class).setup().get();
	}

	@Test
	public void interstitialLoadsShowsAndCloses() {
		// Before initInterstitial, preload and show must do nothing.
		AdmobPlugin.preloadInterstitial();
		AdmobPlugin.showInterstitial();
		assertFalse(AdmobPlugin.isInterstitialPreloaded());
		assertFalse(AdmobPlugin.isInterstitialActive());

		AdmobPlugin.initInterstitial("interstitial-unit");
		AdmobPlugin.preloadInterstitial();
		assertTrue(AdmobPlugin.isInterstitialPreloaded());
		// Showing uses up the loaded ad, so it reads as active but no longer preloaded.
		AdmobPlugin.showInterstitial();
		assertTrue(AdmobPlugin.isInterstitialActive());
		assertFalse(AdmobPlugin.isInterstitialPreloaded());
		// Dialog delivers its dismiss listener through a handler, so the looper must run before
		// onAdClosed marks the ad inactive.
		ShadowDialog.getLatestDialog().dismiss();
		ShadowLooper.idleMainLooper();
		assertFalse(AdmobPlugin.isInterstitialActive());
	}

	@Test
	public void interstitialWithoutUnitIdFailsToLoad() {
		// The interstitial stub treats an empty unit id as a failed load.
		AdmobPlugin.initInterstitial("");
		AdmobPlugin.preloadInterstitial();
		assertFalse(AdmobPlugin.isInterstitialPreloaded());
	}

	@Test
	public void bannerSitsAtBottomHidesAndFollowsLifecycle() {
		AdmobPlugin.hideBanner();
		AdmobPlugin.showBanner();
		// The banner is expected inside a container that is the frame layout's first child, with
		// the AdView as that container's first child.
		AdView adView = (AdView) ((ViewGroup) mActivity.mFrameLayout.getChildAt(0)).getChildAt(0);
		assertEquals(View.VISIBLE, adView.getVisibility());
		// The one child is the bar added by the stub's loadAd.
		assertEquals(1, adView.getChildCount());
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) adView.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		AdmobPlugin.hideBanner();
		assertEquals(View.GONE, adView.getVisibility());
		AdmobPlugin.pause();
		AdmobPlugin.resume();
		AdmobPlugin.destroy();
		// The stub's destroy removes the bar.
		assertEquals(0, adView.getChildCount());
		// (?s) lets .* cross newlines, so this checks that pause, resume and destroy were logged
		// in that order.
		assertTrue(ShadowLog.getLogsForTag("cocos2d.adMob").toString().matches("(?s).*adview.pause.*adview.resume.*adview.destroy.*"));
	}

	@Test
	public void memoryLogWritesUnderMemoryTag() {
		AdmobPlugin.memoryLog();
		assertFalse(ShadowLog.getLogsForTag("MEMORY").isEmpty());
	}
}
