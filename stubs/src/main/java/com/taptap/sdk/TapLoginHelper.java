// Stand-in for the TapTap login SDK, a sign-in service that is not rebuilt here. A dialog takes the
// place of TapTap's authorisation page, and the TapTap account signed in on this device is the one
// that the settings -Dtaptap.unionid and -Dtaptap.name give.
package com.taptap.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public class TapLoginHelper {

    public interface TapLoginResultCallback {
        void onLoginSuccess(AccessToken token);

        void onLoginCancel();

        void onLoginError(AccountGlobalError error);
    }

    private static String clientId;
    private static TapLoginResultCallback callback;
    private static Profile currentProfile;

    public static void init(Context context, String tapClientId) {
        Log.d("TapLoginHelper", "init " + tapClientId);
        clientId = tapClientId;
    }

    public static void registerLoginCallback(TapLoginResultCallback loginCallback) {
        callback = loginCallback;
    }

    public static void startTapLogin(final Activity activity, String... permissions) {
        if (clientId == null) {
            throw new IllegalStateException("TapLoginHelper.init has not run");
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("TapTap 登录")
                .setPositiveButton("授权", (dialog, which) -> {
                    String unionid = System.getProperty("taptap.unionid");
                    if (unionid == null) {
                        callback.onLoginError(new AccountGlobalError());
                        return;
                    }
                    currentProfile = new Profile(unionid, System.getProperty("taptap.name", ""));
                    callback.onLoginSuccess(new AccessToken());
                })
                .setNegativeButton("取消", (dialog, which) -> callback.onLoginCancel())
                .show());
    }

    public static Profile getCurrentProfile() {
        return currentProfile;
    }

    public static void logout() {
        currentProfile = null;
    }
}
