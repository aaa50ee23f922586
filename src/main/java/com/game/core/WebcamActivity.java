/*
 * A short-lived activity that the game starts through startService, with the action, folder, name
 * and format as extras. onCreate opens the camera or the gallery picker. onActivityResult turns
 * the returned picture into a Bitmap, writes it to disk and reports to Lua as webcamBack. The
 * activity finishes in every case.
 */
package com.game.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a photo with the camera (TakePhoto) or picks one from the gallery (OpenPhotoGallery), saves
 * it as folder/name.png or folder/name.jpg and hands Lua webcamBack: code 0 with the file's path, or
 * code 1 with the reason.
 */
public class WebcamActivity extends Activity {

    private static final int REQUEST_PHOTO = 1;

    public static void startService(Activity activity, String action, String folder, String name, String format) {
        Intent intent = new Intent(activity, WebcamActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("folder", folder);
        intent.putExtra("name", name);
        intent.putExtra("format", format);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated activity waits for the pending result instead of
        // opening a second picker.
        if (savedInstanceState == null) {
            // Any action other than TakePhoto opens the gallery.
            Intent request = "TakePhoto".equals(getIntent().getStringExtra("action"))
                    ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(request, REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked; a cancel or an empty result reports code 1 with the text
        // cancelled.
        if (resultCode != RESULT_OK || data == null) {
            GameHelper.callLuaFunction("webcamBack", 1, "cancelled");
        } else {
            Intent intent = getIntent();
            String format = intent.getStringExtra("format");
            File file = new File(intent.getStringExtra("folder"), intent.getStringExtra("name") + "." + format);
            try {
                Bitmap bitmap;
                // A gallery pick returns a content URI, decoded through the ContentResolver; a
                // camera result without one carries a Bitmap in the data extra.
                if (data.getData() != null) {
                    try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                } else {
                    bitmap = data.getParcelableExtra("data");
                }
                if (bitmap == null) {
                    throw new IOException("no picture could be read");
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    // Any format but png is compressed as JPEG at quality 100, while the file
                    // keeps the given extension.
                    bitmap.compress("png".equals(format) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
                }
                GameHelper.callLuaFunction("webcamBack", 0, file.getPath());
            } catch (IOException e) {
                // Read, decode and write failures all report code 1 with the exception message.
                GameHelper.callLuaFunction("webcamBack", 1, e.getMessage());
            }
        }
        finish();
    }
}
