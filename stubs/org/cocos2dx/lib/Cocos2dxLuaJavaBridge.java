// Stand-in for the Cocos2d-x Lua bridge. There is no Lua VM here: what Lua would receive is logged
// under this tag, with the function handle it was meant for.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, luaFunctionId + " " + value);
        // Always 0 here, whatever the Lua function would have returned.
        return 0;
    }
}
