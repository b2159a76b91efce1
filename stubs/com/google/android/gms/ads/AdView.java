// Stand-in for the Google Mobile Ads SDK's banner view: a loaded ad is a plain grey bar, 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	/**
	 * Both setters ignore their argument, whereas the SDK's AdView keeps the size and unit id for
	 * loading.
	 */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
		removeAllViews();
		View bar = new View(getContext());
		bar.setBackgroundColor(Color.GRAY);
		addView(bar, LayoutParams.MATCH_PARENT, (int) (50 * getResources().getDisplayMetrics().density));
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
	}
}
