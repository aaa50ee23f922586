/*
 * Hosts the Cocos2dx game on Android and gives the native side device queries, clipboard access,
 * TapTap login with anti-addiction checks, and WeChat and Alipay payments through GameHelper.
 * onCreate stores the instance in the static mActivity and sets isGetPermission. It registers a
 * battery receiver and a signal-strength listener whose callbacks write into static fields, and it
 * creates the WeChat API object. The static getters then read those fields or query system
 * services through mActivity, so they depend on onCreate having run. Login results go back to Lua
 * via GameHelper.callLuaFunction, Alipay results go to the main-thread mHandler, and onDestroy
 * undoes both registrations.
 */
package com.game.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.game.core.zfb.PayResult;
import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;
import com.taptap.sdk.AccessToken;
import com.taptap.sdk.AccountGlobalError;
import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameActivity extends Cocos2dxActivity {


    private static String wx_appid = "YOUR_WX_APP_ID";
    /**
     * Sent as partnerId on every PayReq; the remaining payment fields come from the caller's
     * '#'-separated string.
     */
    private static String wx_partnerId = "YOUR_WX_PARTNER_ID";

    private IWXAPI wxapi;

    private AlertDialog dialog;
    /**
     * Gate for the device getters below: while false they return null, 0 or an empty string
     * instead of touching system services. onCreate sets it to true.
     */
    private static boolean isGetPermission;
    /**
     * Static handle on the live activity, set in onCreate; the static getters, the TapTap code and
     * the Alipay task use it as their Context, so calling them before onCreate throws a
     * NullPointerException.
     */
    private static GameActivity mActivity;

    private static ClipboardManager myClipboard;
    private static ClipData myClip;

    private WifiManager m_wifiManager;
    private MyPhoneStateListener m_myListener;
    private TelephonyManager m_tel_mgr;
    private BatteryBroadcastReceiver m_batteryReceiver;
    /**
     * Last GSM signal value written by MyPhoneStateListener; stays 0 until the first callback
     * arrives.
     */
    private static int m_signal_strength;
    /**
     * Last raw battery level written by BatteryBroadcastReceiver; 0 until the first broadcast is
     * received.
     */
    private static int m_battery_level;

    /**
     * Message.what tag that lets mHandler recognise the Alipay result posted by zfbPay.
     */
    private static final int ZFB_SDK_PAY_FLAG = 1;
    private static String tapClientID = "YOUR_TAP_CLIENT_ID";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "===================onCreate()=======start====");
        // Set before the rest of setup because the WifiManager lookup and tapInit below read
        // mActivity.
        mActivity = this;
        isGetPermission = true;
        // GameHelper keeps this activity as the target of its dispatch methods, so calls coming
        // from native code reach this instance.
        GameHelper.init(this);
        super.onCreate(savedInstanceState);

        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        AudioRecorder.getInstance().setCurrentActivity(mActivity);

        m_batteryReceiver = new BatteryBroadcastReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
        // m_battery_level is filled without waiting for a change.
        this.registerReceiver(m_batteryReceiver, filter);

        m_myListener = new MyPhoneStateListener();
        m_tel_mgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only signal-strength changes are requested; onDestroy passes LISTEN_NONE with the same
        // listener to stop them.
        m_tel_mgr.listen(m_myListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        // Taken from the application context so the WifiManager is not tied to this activity's
        // lifetime.
        m_wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);


        // The same app id has to be used for both creating and registering the API object, and for
        // the appId of every PayReq in sendWxPayReq.
        wxapi = WXAPIFactory.createWXAPI(this, wx_appid, true);
        wxapi.registerApp(wx_appid);

        tapInit();

        Log.d(TAG, "===================onCreate()=======end====");
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registrations made in onCreate; otherwise the receiver and listener would
        // keep pointing at a destroyed activity.
        unregisterReceiver(m_batteryReceiver);
        m_tel_mgr.listen(m_myListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onLoadNativeLibraries() {
        super.onLoadNativeLibraries();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void tapInit() {
        // Initialisation is posted to the UI thread, so it may complete after tapInit has already
        // returned.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TapLoginHelper.init(mActivity, tapClientID);
            }
        });
    }

    //初始化
    public void tapAntiAddictionInit() {
        // Result codes from the anti-addiction flow decide what happens next. Code 500 chains
        // straight into tapLogin. Code 9002 runs this whole initialisation again, so the real-name
        // window comes back. The other listed codes, like any unlisted one, are only logged.
        AntiAddictionUIKit.init(this, new Config.Builder()
                .withClientId(tapClientID)// 必须修改为开发者自己的 client id
                .enableTapLogin(true)
                .showSwitchAccount(false)
                .build(), (code, extra) -> {
            switch (code) {
                case 1001:
                    Log.d("tapAntiAddictionInit", "防沉迷实名认证过程中点击了切换账号按钮");
                    break;
                case 500:
                    Log.d("tapAntiAddictionInit", "防沉迷登陆成功");
                    GameActivity.this.tapLogin();
                    break;
                case 9002:
                    Log.d("tapAntiAddictionInit", "防沉迷实名认证过程中点击了关闭实名窗");
                    GameActivity.this.tapAntiAddictionInit();
                    break;
                case 1030:
                    Log.d("tapAntiAddictionInit", "防沉迷未成年玩家无法进行游戏");
                    break;
                case 1000:
                    Log.d("tapAntiAddictionInit", "退出账号");
                    break;
                case 1050:
                    Log.d("tapAntiAddictionInit", "时长限制");
                    break;
            }
        });
        // This ANDROID_ID is handed to startup as the player's unique identifier for the
        // anti-addiction checks.
        String androidId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        AntiAddictionUIKit.startup(mActivity, androidId);  //设置唯一标识
    }

    public void tapLogin() {
        //先注册回调监听
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(AccessToken token) {
                Log.d(TAG, "TapTap authorization succeed");
                Profile currentProfile = TapLoginHelper.getCurrentProfile();
                String userid = currentProfile.getUnionid();
                String nickName = currentProfile.getName();
                Log.e("onLoginSuccess", "userid:" + userid + "\n nickName:" + nickName);
                // Success reports code 0 with the union id and name joined by '#'; for example,
                // union id "u1" and name "Ann" give "u1#Ann". A '#' inside the name adds a further
                // separator for the Lua side to split on.
                GameHelper.callLuaFunction("tapSdkBackLogin", 0, userid + "#" + nickName);
            }

            @Override
            public void onLoginCancel() {
                // Cancel and error both report code 1 and differ only in the message text.
                GameHelper.callLuaFunction("tapSdkBackLogin", 1, "取消登录");
            }

            @Override
            public void onLoginError(AccountGlobalError error) {
                GameHelper.callLuaFunction("tapSdkBackLogin", 1, "登录失败");
            }
        });

        //拉起登陆
        TapLoginHelper.startTapLogin(mActivity, "public_profile");
    }

    public void tapLogout() {
        Log.e("tapLogout", "退出游戏");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Built inside the UI-thread runnable because dialogs need a Looper thread; the
                // negative button has no listener, so cancelling only closes the dialog.
                new AlertDialog.Builder(mActivity)
                        .setTitle("退出")
                        .setMessage("是否退出游戏？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //当前页面用户手动退出tap账号
                                TapLoginHelper.logout();
                                //游戏退出操作
                                finish();
                                // After finish, System.exit ends the whole process, so no later
                                // lifecycle callback can be counted on.
                                System.exit(0);
                            }
                        })
                        .setNegativeButton("取消", null).show();
            }
        });
    }


    /**
     * The request is sent from a worker thread, so the caller returns at once. Any exception in
     * sendWxPayReq ends up on that thread and is not seen by GameHelper.
     */
    public void wxPay(final String info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameActivity.this.sendWxPayReq(info);
            }
        }).start();
    }

    private void sendWxPayReq(String info) {
        // info must hold at least four '#'-separated fields in the order prepayId, sign,
        // timeStamp, nonceStr. For example, "p1#s1#t1#n1" gives prepayId=p1, sign=s1,
        // timeStamp=t1, nonceStr=n1. Fewer fields throw ArrayIndexOutOfBoundsException on the
        // worker thread.
        String[] str = info.split("#");
        Log.d("Android wxPay", Arrays.deepToString(str));
        PayReq req = new PayReq();
        req.appId = wx_appid;
        req.partnerId = wx_partnerId;
        req.prepayId = str[0];
        req.nonceStr = str[3];
        req.timeStamp = str[2];
        req.packageValue = "Sign=WXPay";
        req.sign = str[1];

        wxapi.sendReq(req);
    }

    /**
     * Builds a 32-character string by drawing, with replacement, from the 36 characters 0-9 and
     * a-z.
     */
    private static String RandomStr() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i <= 9; i++) {
            sb.append(i);
        }
        for (int i = 'a'; i <= 'z'; i++) {
            sb.append((char) i);
        }
        StringBuffer sb2 = new StringBuffer();
        for (int i = 0; i < 32; i++) {
            // Math.random() lies in [0,1), so index stays within 0..35.
            int index = (int) (Math.random() * sb.length());
            sb2.append(sb.charAt(index));
        }
        return sb2.toString();
    }

    /**
     * Joins ten date-time digits with the decimal text of a random int and keeps the first 15
     * characters; for example, "1234567890" + "98765" gives "123456789098765".
     */
    private static String getOutTradeNo() {
        SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss",
                Locale.getDefault());
        Date date = new Date();
        String key = format.format(date);

        Random r = new Random();
        key = key + r.nextInt();
        key = key.substring(0, 15);

        return key;
    }

    public void zfbPay(String info) {
        Log.d("zfbPay", "enter zfbPay info:" + info);
        final String orderInfo = info.trim();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                // payV2 blocks until the payment flow ends, which is why it runs on a new thread;
                // the true argument lets it show its loading UI. The result map is then posted to
                // mHandler so it is handled on the main thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.e("result", result.toString());
                Message msg = new Message();
                msg.what = ZFB_SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ZFB_SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                        Log.e("支付宝支付结果", "" + payResult);
                    } else {
                        // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                        Log.e("支付宝支付结果", "" + payResult);
                    }
                    break;
                }
            }
        }
    };

    public static void copyStr(String label) {
        Log.v("AppActivity", "copyStr:" + label);
        // The argument becomes the clip's text, while the clip's own label is the fixed string
        // "text"; this relies on myClipboard having been set in onCreate.
        myClip = ClipData.newPlainText("text", label);
        myClipboard.setPrimaryClip(myClip);
    }

    public String getChannel() {
        Log.v("getChannel", "getChannel:" + "tap_");
        // Fixed channel tag returned for the "channel" query in GameHelper.callFunc.
        return "tap_";
    }

    /**
     * The telephony device id comes first. A null or empty value, or a device id that the system
     * refuses (as Android 10 and later do for ordinary apps), falls back to ANDROID_ID.
     */
    public static String getIdfa() {
        if (isGetPermission) {
            TelephonyManager tm = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            String idfa = null;
            try {
                idfa = tm.getDeviceId();
            } catch (SecurityException e) {
                // No device id for this app: ANDROID_ID below stands in.
            }
            if (idfa == null || idfa.equals("")) {
                idfa = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            return idfa;
        } else {
            return null;
        }
    }

    public static String getIp() {
        if (isGetPermission) {
            WifiManager wifiManager = mActivity.getWifiManager();
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            String ip = Formatter.formatIpAddress(ipAddress);
            return ip;
        } else {
            return null;
        }
    }

    public static String getDeviceName() {
        String name = "";
        if (isGetPermission) {
            String brand = Build.BRAND;
            String device = Build.DEVICE;
            String model = Build.MODEL;
            // For example, brand "b", device "d" and model "m" give "b_d(m)"; while
            // isGetPermission is false the result stays empty.
            name = brand + "_" + device + "(" + model + ")";
        }
        return name;
    }

    public static String getCarrierName() {
        String carrierName = "";
        if (isGetPermission) {
            TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
            // The first five digits of the subscriber id pick the label below, with 46000 and
            // 46002 sharing one label. A null or empty id gives the no-card label, and an
            // unmatched prefix gives the catch-all label. A SecurityException here propagates to
            // GameHelper.callFunc, which answers "error".
            String imsi = telephonyManager.getSubscriberId();
            if (imsi == null || imsi.equals("")) {
                carrierName = "无卡";
            } else {
                if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
                    carrierName = "中国移动";
                } else if (imsi.startsWith("46001")) {
                    carrierName = "中国联通";
                } else if (imsi.startsWith("46003")) {
                    carrierName = "中国电信";
                } else {
                    carrierName = "其它";
                }
            }
        }
        return carrierName;
    }


    public String getApplicationName() {
        String applicationName = "";
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            // Any failure, including an unknown package, leaves the name empty instead of
            // throwing.
            applicationName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (Exception e) {
            applicationName = "";
        }
        return applicationName;
    }

    public static int getSignalStrength() {
        if (isGetPermission) {
            // Returns the value cached by MyPhoneStateListener, not a fresh reading.
            return m_signal_strength;
        } else {
            return 0;
        }
    }

    public WifiManager getWifiManager() {
        if (isGetPermission) {
            return m_wifiManager;
        } else {
            return null;
        }
    }

    public static int getBatteryLevel() {
        if (isGetPermission) {
            return m_battery_level;
        } else {
            return 0;
        }
    }

    /**
     * Fallback for names that GameHelper.callFunc does not handle itself; every such name gets an
     * empty string.
     */
    public String callFunc(String name, String p1, int p2, float p3, String p4) {
        return "";
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // getGsmSignalStrength gives the GSM ASU value (0-31, 99 when unknown), not dBm.
            m_signal_strength = signalStrength.getGsmSignalStrength();
        }
    }

    class BatteryBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                // Stores the raw "level" extra, not divided by the "scale" extra, so it is a
                // percentage only where the scale is 100; it is 0 if the extra is missing.
                m_battery_level = intent.getIntExtra("level", 0);
            }

        }

    }
}
