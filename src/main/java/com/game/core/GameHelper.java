/*
 * Static bridge between the native game and the Android side. Native code calls sdkCallFunc for
 * actions with an int answer and callFunc for string queries; each picks a handler by comparing
 * funcName against fixed names, and callLuaFunction sends results back through the native method.
 * Both dispatchers use the activity stored by init, which GameActivity.onCreate supplies, and cast
 * it to GameActivity for its instance methods. Exceptions inside either dispatcher are caught and
 * logged, so native callers get -1 or "error" instead of a crash.
 */
package com.game.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class GameHelper {

    private static String TAG = "cocos2dx";
    /**
     * Set only by init; every branch that needs a Context or the GameActivity reads it, so calls
     * before init throw and end in the catch blocks.
     */
    private static Activity sActivity;

    public GameHelper() {
    }

    private static GameHelper instance;

    /**
     * Lazily creates one shared instance on first call; the static dispatch methods do not go
     * through it.
     */
    public static GameHelper getInstance() {
        if (instance == null) {
            instance = new GameHelper();
        }
        return instance;
    }

    public static void init(Activity activity) {
        sActivity = activity;
    }

    public static void callLuaFunction(String name, int code, String param) {
        // Hands the name, status code and payload to the native side; for example, the TapTap
        // callbacks send "tapSdkBackLogin" with 0 and "id#name".
        nativeCallLuaFunc(name, code, param);
    }

    /**
     * sdk c++调用java
     *
     * @param funcName
     * @param data
     * @param code
     * @param extra
     * @param data2
     * @return
     */
    public static int sdkCallFunc(String funcName, String data, int code, float extra, String data2) {
        Log.d(TAG, "== sdkCallFunc ==" + funcName + ",arg1:" + data + ",arg2:" + code + ",arg3:" + extra + ",arg4:" + data2);
        // -1 is the answer for every branch without a value of its own and for any caught
        // exception. Branches that compute a number overwrite it, and the audio branches return
        // 1/0 or the volume directly.
        int res = -1;
        try {
            // A null funcName throws here and is caught below, giving -1.
            if (funcName.equals("tapAntiAddictionInit")) {
                ((GameActivity) sActivity).tapAntiAddictionInit();
            } else if (funcName.equals("tapLogin")) {
                ((GameActivity) sActivity).tapLogin();
            } else if (funcName.equals("tapLogout")) {
                ((GameActivity) sActivity).tapLogout();
            } else if (funcName.equals("wxPay")) {
                ((GameActivity) sActivity).wxPay(data);
            } else if (funcName.equals("zfbPay")) {
                ((GameActivity) sActivity).zfbPay(data);
            } else if (funcName.equals("copyStr")) {
                GameActivity.copyStr(data);
            } else if (funcName.equals("freeSpace")) {
                res = (int) ApiForCocos2d.getInstance().freeSpace();
            } else if (funcName.equals("totalSpace")) {
                res = (int) ApiForCocos2d.getInstance().totalSpace();
            } else if (funcName.equals("signalStrength")) {
                res = GameActivity.getSignalStrength();
            } else if (funcName.equals("batteryLevel")) {
                res = GameActivity.getBatteryLevel();
            } else if (funcName.equals("speechInit")) {
                Speech.getInstance().init(sActivity);
            } else if (funcName.equals("speechRecognize")) {
                Speech.getInstance().speechRecognizeFile(data2, data);
            } else if (funcName.equals("audioInit")) {
                return AudioRecorder.getInstance().init(code, data) ? 1 : 0;
            } else if (funcName.equals("audioStart")) {
                return AudioRecorder.getInstance().start() ? 1 : 0;
            } else if (funcName.equals("audioStop")) {
                AudioRecorder.getInstance().stop();
            } else if (funcName.equals("audioSetVolume")) {
                AudioRecorder.getInstance().setVolume(code);
            } else if (funcName.equals("audioGetVolume")) {
                return AudioRecorder.getInstance().getVolume();
            } else if (funcName.equals("audioIsRecording")) {
                return AudioRecorder.getInstance().isRecording() ? 1 : 0;
            } else if (funcName.equals("webcam") && code == 1) {
                WebcamActivity.startService(sActivity, "TakePhoto", data, data2, "png");
            } else if (funcName.equals("webcam") && code == 2) {
                WebcamActivity.startService(sActivity, "OpenPhotoGallery", data, data2, "png");
            } else if (funcName.equals("webcam") && code == 3) {
                WebcamActivity.startService(sActivity, "TakePhoto", data, data2, "jpg");
            } else if (funcName.equals("webcam") && code == 4) {
                WebcamActivity.startService(sActivity, "OpenPhotoGallery", data, data2, "jpg");
            } else if (funcName.equals("openUrl")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(data));
                // startActivity throws ActivityNotFoundException when no app can handle the URI;
                // the catch turns that into -1.
                sActivity.startActivity(intent);
            } else {
                Log.i(TAG, "sdkCallFunc_todo==" + funcName);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception===" + funcName);
            e.printStackTrace();
            return res;
        }
        return res;
    }

    /**
     * 封装cocos的调用，防止报错
     *
     * @param funcName
     * @param data
     * @param code
     * @param extra
     * @param data2
     * @return
     */
    public static String callFunc(String funcName, String data, int code, float extra, String data2) {
        Log.d("gamecore", "== callFunc ==" + funcName + ",arg1:" + data + ",arg2:" + code + ",arg3:" + extra + ",arg4:" + data2);
        // Each branch stores its answer here; idfa and ip can set it to null while isGetPermission
        // is false, and that null is returned as it is.
        String res = "";
        try {
            if (funcName.equals("idfa")) {
                res = GameActivity.getIdfa();
            } else if (funcName.equals("getuiId")) {
                res = "";
            } else if (funcName.equals("getDeviceName")) {
                res = GameActivity.getDeviceName();
            } else if (funcName.equals("ip")) {
                res = GameActivity.getIp();
            } else if (funcName.equals("app_name")) {
                res = ((GameActivity) sActivity).getApplicationName();
            } else if (funcName.equals("system_version")) {
                res = "android" + "_" + Build.VERSION.RELEASE;
            } else if (funcName.equals("carrier_name")) {
                res = GameActivity.getCarrierName();
            } else if (funcName.equals("channel")) {
                res = ((GameActivity) sActivity).getChannel();
            } else if (funcName.equals("package_name")) {
                res = sActivity.getPackageName();
            } else if (funcName.equals("package_version")) {
                // An unknown package makes getPackageInfo throw NameNotFoundException, which the
                // catch turns into "error".
                res = sActivity.getPackageManager().getPackageInfo(sActivity.getPackageName(), 0).versionName;
            } else {
                // Every other name, including a misspelt one, is forwarded to
                // GameActivity.callFunc, which answers with an empty string.
                res = ((GameActivity) sActivity).callFunc(funcName, data, code, extra, data2);
            }
        } catch (Exception e) {
            Log.i(TAG, "Exception===" + funcName);
            // Unlike sdkCallFunc, any failure here yields the literal "error", so callers must not
            // treat that string as a real value.
            return "error";
        }
        return res;
    }


    /**
     * 语音识别
     *
     * @param wavPath
     * @param baseUrl
     * @param tt
     */
    public static void speechRecognize(String wavPath, byte[] baseUrl, int tt) {
        // Logs the byte array's length and forwards the path and bytes to Speech; tt is only
        // logged.
        Log.v(TAG, wavPath + "==" + baseUrl.length + "===" + tt);
        Speech.getInstance().speechRecognize(wavPath, baseUrl);
    }


    /**
     * Implemented in the game's native library; a call before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    private static native void nativeCallLuaFunc(String name, int code, String param);


}
