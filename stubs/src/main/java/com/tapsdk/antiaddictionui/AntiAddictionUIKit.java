// Stand-in for the TapTap anti-addiction SDK, a sign-in service that is not rebuilt here. A dialog
// takes the place of its real-name window: 认证 answers code 500 (the player may play), 关闭
// answers 9002 (the window was closed).
package com.tapsdk.antiaddictionui;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.tapsdk.antiaddiction.Config;

import java.util.HashMap;
import java.util.Map;

public class AntiAddictionUIKit {

    public interface AntiAddictionUICallback {
        void onCallback(int code, Map<String, Object> extra);
    }

    private static AntiAddictionUICallback callback;

    public static void init(Activity activity, Config config, AntiAddictionUICallback uiCallback) {
        Log.d("AntiAddictionUIKit", "init " + config.clientId);
        callback = uiCallback;
    }

    public static void startup(final Activity activity, String userIdentifier) {
        Log.d("AntiAddictionUIKit", "startup " + userIdentifier);
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("实名认证")
                .setPositiveButton("认证", (dialog, which) -> callback.onCallback(500, new HashMap<>()))
                .setNegativeButton("关闭", (dialog, which) -> callback.onCallback(9002, new HashMap<>()))
                .show());
    }
}
