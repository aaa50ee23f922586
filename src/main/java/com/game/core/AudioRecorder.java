/*
 * Records the microphone as 16-bit mono PCM into a WAV file through one shared instance.
 * setCurrentActivity must come first, because init uses the activity for the permission check.
 * Then init builds an AudioRecord, and start writes a provisional 44-byte header and launches a
 * writer thread. stop ends that thread and rewrites the header with the real sizes. The volatile
 * fields carry the recording flag, the gain and the measured peak between the caller's thread and
 * the writer thread.
 */
package com.game.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as 16-bit mono PCM into a WAV file.
 */
public class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    private static AudioRecorder instance;

    private Activity activity;
    private AudioRecord audioRecord;
    private int bufferSize;
    private int sampleRate;
    private String path;
    private Thread writer;
    /**
     * Set by start and cleared by stop; clearing it is what ends the writer loop.
     */
    private volatile boolean recording;
    private volatile int volume = 100;
    /**
     * Peak of the last buffer read, from 0 to 100 of full scale; stop resets it to 0.
     */
    private volatile int level;

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Without RECORD_AUDIO this asks the player for it and returns false; the game calls again.
     */
    public boolean init(int sampleRate, String path) {
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return false;
        }
        // Refuses while recording, so the running AudioRecord is not released under the writer
        // thread.
        if (recording) {
            return false;
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        this.sampleRate = sampleRate;
        this.path = path;
        // The minimum buffer in bytes also sets the writer's chunk of bufferSize / 2 shorts per
        // read.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // False when the microphone could not be opened at this rate; start then refuses too.
        return audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
    }

    public boolean start() {
        if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED || recording) {
            return false;
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(path);
            // A data size of 0 reserves the first 44 bytes; stop overwrites them once the length
            // is known.
            out.write(wavHeader(0));
        } catch (IOException e) {
            Log.e(TAG, "start", e);
            return false;
        }
        audioRecord.startRecording();
        // Set before the thread starts, or its loop would see false and exit at once.
        recording = true;
        writer = new Thread(() -> {
            short[] samples = new short[bufferSize / 2];
            ByteBuffer bytes = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            try {
                while (recording) {
                    int read = audioRecord.read(samples, 0, samples.length);
                    int peak = 0;
                    bytes.clear();
                    for (int i = 0; i < read; i++) {
                        // Gain is applied in int arithmetic, then clamped to the short range:
                        // 20000 at volume 200 gives 40000, written as 32767; at volume 50, 8000
                        // becomes 4000.
                        int sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples[i] * volume / 100));
                        peak = Math.max(peak, Math.abs(sample));
                        bytes.putShort((short) sample);
                    }
                    if (read > 0) {
                        // Peak as a percent of 32767: a peak of 4000 gives 400000 / 32767 = 12.
                        level = Math.min(100, peak * 100 / Short.MAX_VALUE);
                        out.write(bytes.array(), 0, read * 2);
                    }
                }
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "write " + path, e);
            }
        });
        writer.start();
        return true;
    }

    /**
     * Stops recording and writes the WAV header with the sizes of what was recorded.
     */
    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            // Waits for the writer to close the file, so its length is final before it is
            // measured.
            writer.join();
            audioRecord.stop();
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            // The data size is the file length minus the 44-byte header, and RandomAccessFile
            // starts at offset 0, so this replaces the provisional header; 32000 audio bytes make
            // a 32044-byte file with a RIFF size of 32036.
            file.write(wavHeader((int) file.length() - 44));
            file.close();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "stop " + path, e);
        }
        level = 0;
    }

    public void setVolume(int percent) {
        volume = percent;
    }

    public int getVolume() {
        // Returns the measured input level, not the gain set by setVolume.
        return level;
    }

    public boolean isRecording() {
        return recording;
    }

    private byte[] wavHeader(int dataSize) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Standard WAV layout: RIFF size is 36 plus the data, then a 16-byte format chunk with PCM
        // format 1, one channel, a byte rate of sampleRate * 2, block align 2 and 16 bits.
        header.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(sampleRate)
                .putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        return header.array();
    }
}
