// Stand-in for the game engine's activity: no engine runs here, only what the plug-ins use.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sInstance = null;

	public FrameLayout mFrameLayout;

	public static Cocos2dxActivity getInstance() {
		return sInstance;
	}

	/**
	 * The engine's activity also builds its GL surface view here; this one does not.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
		mFrameLayout = new FrameLayout(this);
		setContentView(mFrameLayout);
	}

	// There is no GL thread here: the runnable runs at once.
	public void runOnGLThread(Runnable runnable) {
		runnable.run();
	}
}
