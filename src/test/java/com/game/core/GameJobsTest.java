/*
 * Robolectric tests that launch GameActivity through its full lifecycle, then drive each job
 * through GameHelper.sdkCallFunc or callFunc as the engine does. ShadowGameHelper.calls records
 * every Lua callback as one string of function name, code and text, and the tests compare those
 * strings. Jobs on worker threads are waited for with await. The main looper is idled after each
 * job, so posted work finishes before assertions. Shadows of telephony, Wi-Fi, StatFs, AudioRecord
 * and dialogs are configured per test.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.taptap.sdk.TapLoginHelper;

import org.cocos2dx.lib.ShadowGameHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import stub.SpeechServer;

/**
 * Each job of GameHelper as the engine calls it, on GameActivity launched as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ShadowTelephonyManager telephony;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        telephony = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Granted by default so the audio tests can record; the permission test revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The recorded Lua calls are static, so they are emptied before each test.
        ShadowGameHelper.calls.clear();
    }

    @After
    public void tearDown() {
        // Clears the login properties some tests set, so one test's account cannot reach the next.
        System.clearProperty("taptap.unionid");
        System.clearProperty("taptap.name");
    }

    private GameActivity launch() {
        // setup runs create, start and resume, as a real launch does.
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private static int sdk(String name, String data, int code, String data2) {
        // The float argument is always 0 here; idling the main looper runs whatever the job
        // posted, such as a dialog or a Lua callback.
        int result = GameHelper.sdkCallFunc(name, data, code, 0, data2);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private static String call(String name) {
        return GameHelper.callFunc(name, "", 0, 0, "");
    }

    private static void click(int button) {
        // Presses a button on the newest dialog, then idles so that its handler's follow-up, often
        // another dialog, is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets worker threads run until Lua has been called or the log has the tag. */
    private static void await(String logTag) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; with a null tag, only a Lua call ends the
        // wait early.
        for (int i = 0; i < 200 && ShadowGameHelper.calls.isEmpty()
                && (logTag == null || ShadowLog.getLogsForTag(logTag).isEmpty()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // start, app info

    @Test
    public void startGivesTheManifestsAppInfo() {
        launch();
        assertEquals("Game", call("app_name"));
        assertEquals("com.game.core", call("package_name"));
        assertEquals("1.0", call("package_version"));
        assertEquals("tap_", call("channel"));
        assertEquals("", call("getuiId"));
        // A name no job handles gives an empty string rather than an error.
        assertEquals("", call("nothingHandlesThis"));
    }

    // device info

    @Test
    public void deviceInfo() throws Exception {
        launch();
        telephony.setDeviceId("860000000000001");
        assertEquals("860000000000001", call("idfa"));
        telephony.setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // With no device ID, the ANDROID_ID from Settings.Secure is returned instead.
        assertEquals("a1b2c3", call("idfa"));
        String[][] carriers = {{"460001234567890", "中国移动"}, {"460011234567890", "中国联通"},
                {"460031234567890", "中国电信"}, {"310261234567890", "其它"}, {null, "无卡"}};
        // Each subscriber ID is checked against its expected carrier text, and a null ID stands
        // for no SIM.
        for (String[] c : carriers) {
            telephony.setSubscriberId(c[0]);
            assertEquals(c[0], c[1], call("carrier_name"));
        }
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("192.168.1.23", call("ip"));
        assertEquals(Build.BRAND + "_" + Build.DEVICE + "(" + Build.MODEL + ")", call("getDeviceName"));
        assertEquals("android_" + Build.VERSION.RELEASE, call("system_version"));
        telephony.setDeviceId("860000000000001");
        // Without the phone-state permission, the device ID is skipped even though one is set, and
        // ANDROID_ID comes back.
        telephony.setReadPhoneStatePermission(false);
        assertEquals("a1b2c3", call("idfa"));
    }

    // copy text, open URL, errors

    @Test
    public void copyStrOpenUrlAndUnknownNames() {
        GameActivity game = launch();
        sdk("copyStr", "邀请码 AB12", 0, "");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 AB12", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        sdk("openUrl", "https://example.com/news", 0, "");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());

        // sdkCallFunc answers -1 for a name it does not know.
        assertEquals(-1, sdk("noSuchCall", "", 0, ""));
    }

    // battery, storage, signal

    @Test
    public void storageSignalAndBattery() {
        // The level is read from the sticky broadcast, so it is sent before launch: 57 of scale
        // 100 gives 57.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57).putExtra("scale", 100));
        launch();
        assertEquals(57, sdk("batteryLevel", "", 0, ""));
        // 4096-byte blocks: 512000 of them are 2000 MB, 128000 are 500 MB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 512000, 200000, 128000);
        assertEquals(500, sdk("freeSpace", "", 0, ""));
        assertEquals(2000, sdk("totalSpace", "", 0, ""));
        // rssi -73 dBm is GSM signal strength (asu) 20.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())).build());
        assertEquals(20, sdk("signalStrength", "", 0, ""));
    }

    // TapTap anti-addiction, login, logout

    @Test
    public void antiAddictionGoesOnIntoLoginAndClosingShowsItAgain() {
        System.setProperty("taptap.unionid", "u1");
        System.setProperty("taptap.name", "Alice");
        launch();
        sdk("tapAntiAddictionInit", "", 0, "");
        // Kept so the test can check that the negative button replaces this dialog with a new one.
        AlertDialog realName = ShadowAlertDialog.getLatestAlertDialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNotSame(realName, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("实名认证", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("TapTap 登录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        // Lua gets code 0 and unionid#name, built from the two properties set above.
        assertEquals(List.of("tapSdkBackLogin 0 u1#Alice"), ShadowGameHelper.calls);
    }

    @Test
    public void loginCancelledAndLoginWithNoAccount() {
        launch();
        sdk("tapLogin", "", 0, "");
        click(DialogInterface.BUTTON_NEGATIVE);
        sdk("tapLogin", "", 0, "");
        click(DialogInterface.BUTTON_POSITIVE);
        // Without the unionid property, accepting the login gives code 1; declining gives its own
        // code 1 text.
        assertEquals(List.of("tapSdkBackLogin 1 取消登录", "tapSdkBackLogin 1 登录失败"), ShadowGameHelper.calls);
    }

    @Test
    public void logoutCancelledKeepsTheGameAndTheLogin() {
        System.setProperty("taptap.unionid", "u1");
        GameActivity game = launch();
        sdk("tapLogin", "", 0, "");
        click(DialogInterface.BUTTON_POSITIVE);
        sdk("tapLogout", "", 0, "");
        assertEquals("是否退出游戏？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining the exit dialog dismisses it without finishing the activity, and the earlier
        // login's profile remains.
        assertTrue(!game.isFinishing() && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("u1", TapLoginHelper.getCurrentProfile().getUnionid());
    }

    // WeChat Pay, Alipay

    @Test
    public void wxPayAndZfbPayHandTheOrderToTheirSdks() throws Exception {
        launch();
        // The order is split on '#' into prepayId, sign, timeStamp and nonceStr, as the logged
        // request shows.
        sdk("wxPay", "wx1#ABC#1700#xyz", 0, "");
        // Surrounding spaces are trimmed before payV2 receives the order.
        sdk("zfbPay", "  app_id=1&sign=s  ", 0, "");
        await("WXAPI");
        await("支付宝支付结果");
        assertEquals("sendReq appId=YOUR_WX_APP_ID partnerId=YOUR_WX_PARTNER_ID prepayId=wx1 nonceStr=xyz"
                + " timeStamp=1700 packageValue=Sign=WXPay sign=ABC", ShadowLog.getLogsForTag("WXAPI").get(0).msg);
        assertEquals("payV2 app_id=1&sign=s", ShadowLog.getLogsForTag("PayTask").get(0).msg);
        // The log holds PayResult.toString of the result map payV2 returned.
        assertEquals("resultStatus=6001, memo=用户取消, result=", ShadowLog.getLogsForTag("支付宝支付结果").get(0).msg);
    }

    // voice recording, speech recognition

    @Test
    public void recordingWritesAWavWithTheGainApplied() throws Exception {
        // The microphone hears a square wave of amplitude 8000.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // Alternating +8000 and -8000, so every buffer's peak is 8000.
                    data[offset + i] = (short) (i % 2 == 0 ? 8000 : -8000);
                }
                try {
                    // Paces reads so the writer loop does not spin.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        launch();
        String wav = folder.getRoot() + "/voice.wav";
        // The code argument carries the sample rate; a successful init shows as 1.
        assertEquals(1, sdk("audioInit", wav, 16000, ""));
        sdk("audioSetVolume", "", 50, "");
        // Before recording starts, the measured level is 0 whatever the gain.
        assertEquals(0, sdk("audioGetVolume", "", 0, ""));
        assertEquals(1, sdk("audioStart", "", 0, ""));
        assertEquals(1, sdk("audioIsRecording", "", 0, ""));
        // Gives the writer time for several 5 ms reads.
        Thread.sleep(100);
        // Gain 50 halves the peak to 4000, and 4000 * 100 / 32767 is 12.
        assertEquals(4000 * 100 / Short.MAX_VALUE, sdk("audioGetVolume", "", 0, ""));
        sdk("audioStop", "", 0, "");
        assertEquals(0, sdk("audioIsRecording", "", 0, ""));

        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(new File(wav).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes.array(), 0, 4));
        // The RIFF size counts everything after the first 8 bytes, and the data size at offset 40
        // counts everything after the 44-byte header, which shows that stop rewrote the header.
        assertEquals(bytes.limit() - 8, bytes.getInt(4));
        assertEquals(1, bytes.getShort(22));
        assertEquals(16000, bytes.getInt(24));
        assertEquals(16, bytes.getShort(34));
        assertEquals(bytes.limit() - 44, bytes.getInt(40));
        // The first two samples after the header are at half amplitude.
        assertEquals(4000, bytes.getShort(44));
        assertEquals(-4000, bytes.getShort(46));
    }

    @Test
    public void audioInitWithoutThePermissionAsksForIt() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        GameActivity game = launch();
        // Without the permission, init returns 0 and asks for it through the activity.
        assertEquals(0, sdk("audioInit", folder.getRoot() + "/voice.wav", 16000, ""));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void speechGoesToTheServerAndItsAnswerToLua() throws Exception {
        // Port 0 lets the system pick a free port, read back below to build the URL.
        HttpServer server = SpeechServer.start(0);
        try {
            launch();
            // One second of silence, 16 kHz mono 16-bit.
            File wav = folder.newFile("silence.wav");
            // The header is built by hand in the same layout the recorder writes.
            Files.write(wav.toPath(), ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(32000).array());
            sdk("speechInit", "", 0, "");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // Here data carries the URL and data2 the file path.
            sdk("speechRecognize", url, 0, wav.getPath());
            await(null);
            // Only the code is checked, not the recognised text.
            assertTrue(ShadowGameHelper.calls.toString(), ShadowGameHelper.calls.get(0).startsWith("speechBack 0"));

            ShadowGameHelper.calls.clear();
            // A path with no file fails before any request is made, giving code 1 and the
            // exception's text.
            GameHelper.speechRecognize(folder.getRoot() + "/missing.wav", url.getBytes(), 0);
            await(null);
            assertTrue(ShadowGameHelper.calls.get(0).startsWith("speechBack 1 java.io.FileNotFoundException"));
        } finally {
            server.stop(0);
        }
    }

    // photo

    private Activity webcam(GameActivity game, int code, String name) {
        // data is the folder and data2 the file name; the job starts WebcamActivity, which is
        // built here from that intent so its onCreate opens the picker.
        sdk("webcam", folder.getRoot().getPath(), code, name);
        return Robolectric.buildActivity(WebcamActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private static void answer(Activity webcam, int resultCode, Intent picture) {
        ShadowActivity shadow = shadowOf(webcam);
        // Answers the picker the activity started, as the system would.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, resultCode, picture);
    }

    @Test
    public void photoIsSavedInTheAskedFormatOrCancelled() throws Exception {
        GameActivity game = launch();
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // In this test, code 1 opens the camera and saves PNG.
        Activity camera = webcam(game, 1, "cam");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(camera).peekNextStartedActivityForResult().intent.getAction());
        // A camera result carries the Bitmap in the data extra and has no URI.
        answer(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        File png = new File(folder.getRoot(), "cam.png");
        // Red survives the PNG round trip at the centre pixel of the 8 by 6 image.
        assertEquals(Color.RED, BitmapFactory.decodeFile(png.getPath()).getPixel(4, 3));
        // Bytes 1 to 3 of a PNG file read PNG.
        assertEquals("PNG", new String(Files.readAllBytes(png.toPath()), 1, 3));
        assertTrue(camera.isFinishing());

        // Code 4 opens the gallery and saves JPEG; the PNG just written is picked by its file URI.
        Activity gallery = webcam(game, 4, "gal");
        assertEquals(Intent.ACTION_PICK, shadowOf(gallery).peekNextStartedActivityForResult().intent.getAction());
        answer(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        File jpg = new File(folder.getRoot(), "gal.jpg");
        // A JPEG file starts with the bytes FF D8.
        assertEquals((byte) 0xFF, Files.readAllBytes(jpg.toPath())[0]);
        assertEquals((byte) 0xD8, Files.readAllBytes(jpg.toPath())[1]);

        // A cancelled result still finishes the activity and reports code 1.
        answer(webcam(game, 2, "none"), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("webcamBack 0 " + png, "webcamBack 0 " + jpg, "webcamBack 1 cancelled"), ShadowGameHelper.calls);
    }
}
