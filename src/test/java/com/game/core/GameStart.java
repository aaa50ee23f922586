/*
 * Script runner for manual runs. It grants every permission the manifest requests and launches
 * GameActivity. It then reads the file named by the calls system property and carries out each
 * line in order, as the engine or the player would, printing results and started activities to
 * standard output. After each line the main looper is idled and newly started activities are
 * drained. That way a WebcamActivity started by one line is built and ready for a later photo
 * line.
 */
package com.game.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * The start: launches GameActivity as Android does, then plays the engine's part with the calls in
 * the file that -Dcalls names, one a line, fields split on '|' (see README.md). Its name keeps it
 * out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants all requested permissions at once, so no job stops at a permission prompt.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // The machine has no microphone: the recorder hears silence, at the rate it records.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Sleeps as long as the requested samples would take to record, e.g. 1600
                    // shorts at 16000 Hz is 100 ms; no samples are written.
                    Thread.sleep(sizeInShorts * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Activity webcam = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The -1 limit keeps trailing empty fields, and copyOf pads short lines with nulls up
            // to six fields: kind, name, data, code, extra, data2. So sdk|audioInit|v.wav|16000
            // gives code 16000 and extra 0.
            String[] f = Arrays.copyOf(line.split("\\|", -1), 6);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i] == null ? "" : f[i];
            }
            int code = f[3].isEmpty() ? 0 : Integer.parseInt(f[3]);
            float extra = f[4].isEmpty() ? 0 : Float.parseFloat(f[4]);
            switch (f[0]) {
                case "sdk":
                    System.out.println("sdkCallFunc " + f[1] + " = " + GameHelper.sdkCallFunc(f[1], f[2], code, extra, f[5]));
                    break;
                case "call":
                    System.out.println("callFunc " + f[1] + " = " + GameHelper.callFunc(f[1], f[2], code, extra, f[5]));
                    break;
                case "speech":
                    // Here the name field is the WAV path and the data field is the URL.
                    GameHelper.speechRecognize(f[1], f[2].getBytes(StandardCharsets.UTF_8), 0);
                    break;
                case "click":
                    // yes presses the positive button; any other word presses the negative one.
                    ShadowAlertDialog.getLatestAlertDialog().getButton(f[1].equals("yes")
                            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                    break;
                case "photo":
                    // Needs a WebcamActivity built after an earlier line; an empty path cancels
                    // the request.
                    ShadowActivity camera = shadowOf(webcam);
                    Intent request = camera.getNextStartedActivityForResult().intent;
                    Intent picture = null;
                    if (!f[1].isEmpty()) {
                        // A camera request gets the decoded Bitmap as its data extra, and a
                        // gallery request gets a file URI.
                        picture = MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())
                                ? new Intent().putExtra("data", BitmapFactory.decodeFile(f[1]))
                                : new Intent().setData(Uri.fromFile(new File(f[1])));
                    }
                    camera.receiveResult(request, picture == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picture);
                    break;
                case "wait":
                    Thread.sleep(Long.parseLong(f[1]));
                    break;
                default:
                    System.out.println("unknown line: " + line);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every activity the game started during this line.
            for (Intent started; (started = shadowOf(game).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null
                        && started.getComponent().getClassName().equals(WebcamActivity.class.getName())) {
                    // Built with the started intent, so it opens its picker and holds the request
                    // that a photo line answers.
                    webcam = Robolectric.buildActivity(WebcamActivity.class, started).setup().get();
                } else {
                    System.out.println("startActivity " + started);
                }
            }
        }
    }
}
