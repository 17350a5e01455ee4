// Stand-in for the Cocos2d-x Lua bridge: with no Lua engine, a call to a Lua function
// is logged (tag Cocos2dxLuaJavaBridge) as the function id and the string it gets.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge
{
	public static int callLuaFunctionWithString(int luaFunctionId, String value)
	{
		Log.d("Cocos2dxLuaJavaBridge", luaFunctionId + " " + value);
		return 0;
	}
}
