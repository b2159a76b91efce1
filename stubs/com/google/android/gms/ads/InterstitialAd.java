// Stand-in for the Google Mobile Ads SDK's interstitial: the shown ad is a dialog with the unit id.
package com.google.android.gms.ads;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;

public class InterstitialAd {
	static final int ERROR_CODE_INVALID_REQUEST = 1;

	private final Context mContext;
	private String mAdUnitId;
	private AdListener mAdListener;
	private boolean mLoaded = false;

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		mAdListener = listener;
	}

	/**
	 * Loads at once and calls the listener before returning, whereas the SDK loads asynchronously.
	 * An empty unit id fails here.
	 */
	public void loadAd(AdRequest request) {
		mLoaded = !TextUtils.isEmpty(mAdUnitId);
		if (mLoaded) {
			mAdListener.onAdLoaded();
		} else {
			mAdListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
		}
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	public void show() {
		if (!mLoaded) {
			return;
		}
		mLoaded = false;
		new AlertDialog.Builder(mContext)
				.setMessage(mAdUnitId)
				.setPositiveButton("Close", null)
				.setOnDismissListener(dialog -> mAdListener.onAdClosed())
				.show();
		mAdListener.onAdOpened();
	}
}
