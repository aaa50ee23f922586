/*
 * Uploads a WAV file by HTTP POST on a new background thread and hands the outcome to Lua on the
 * UI thread. A 200 answer gives code 0 with the trimmed body; anything else gives code 1 with a
 * status line or the exception text. init must supply the activity before any recognition call,
 * because the result is posted through it.
 */
package com.game.core;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a recorded WAV file to the speech-recognition server and hands the text it answers to Lua
 * as speechBack: code 0 with the text, or code 1 with the reason it failed.
 */
public class Speech {

    private static Speech instance;
    private Activity activity;

    public static Speech getInstance() {
        if (instance == null) {
            instance = new Speech();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void speechRecognize(String wavPath, byte[] url) {
        // The URL arrives as UTF-8 bytes and is decoded before the upload.
        speechRecognizeFile(wavPath, new String(url, StandardCharsets.UTF_8));
    }

    public void speechRecognizeFile(final String wavPath, final String url) {
        new Thread(() -> {
            // Stays 1 unless a 200 answer is read. An IOException anywhere, such as a missing
            // file, keeps 1 and sends e.toString(), e.g. text starting
            // java.io.FileNotFoundException.
            int code = 1;
            String text;
            try (InputStream wav = new FileInputStream(wavPath)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "audio/wav");
                connection.setDoOutput(true);
                try (OutputStream body = connection.getOutputStream()) {
                    copy(wav, body);
                }
                if (connection.getResponseCode() == 200) {
                    ByteArrayOutputStream answer = new ByteArrayOutputStream();
                    copy(connection.getInputStream(), answer);
                    text = answer.toString("UTF-8").trim();
                    code = 0;
                } else {
                    text = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                }
                connection.disconnect();
            } catch (IOException e) {
                text = e.toString();
            }
            final int luaCode = code;
            final String luaText = text;
            // Lua is called on the UI thread through the activity, not from this worker.
            activity.runOnUiThread(() -> GameHelper.callLuaFunction("speechBack", luaCode, luaText));
        }).start();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Ends when read returns -1 at end of stream; each chunk is at most 8192 bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
