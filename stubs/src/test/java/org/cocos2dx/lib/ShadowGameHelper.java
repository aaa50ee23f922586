// Stand-in for the engine's native Lua side: a Robolectric shadow of GameHelper's native
// nativeCallLuaFunc, which prints each call and keeps it for tests to read.
package org.cocos2dx.lib;

import com.game.core.GameHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(GameHelper.class)
public class ShadowGameHelper {

    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeCallLuaFunc(String name, int code, String param) {
        String call = name + " " + code + " " + param;
        System.out.println("lua " + call);
        calls.add(call);
    }
}
