/*
 * The game's main activity. On create it registers itself as SDKManager's root activity and then
 * creates the GooglePlays singleton; later it forwards activity results and its destruction to
 * that singleton.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;

import com.brisaTec.GooglePlays;

import org.cocos2dx.lib.Cocos2dxActivity;

import sdk.SDKManager;

public class AppActivity extends Cocos2dxActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SDKManager.setRootActivity(this);
		GooglePlays.getInstance();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GooglePlays.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		GooglePlays.getInstance().onDestroy();
		super.onDestroy();
	}
}
