// Stand-in for the Cocos2d-x engine's activity: a plain Activity, with no GL thread;
// runOnGLThread runs its Runnable on the UI thread instead.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity
{
	public void runOnGLThread(Runnable runnable)
	{
		runOnUiThread(runnable);
	}
}
