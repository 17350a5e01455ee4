/*
 * Holds one static root activity, which is null until setRootActivity is called and replaced by
 * each later call.
 */
package sdk;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SDKManager
{
	private static Cocos2dxActivity rootActivity;

	public static void setRootActivity(Cocos2dxActivity activity)
	{
		rootActivity = activity;
	}

	public static Cocos2dxActivity rootActivity()
	{
		return rootActivity;
	}
}
