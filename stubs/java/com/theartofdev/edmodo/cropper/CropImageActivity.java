// Stand-in for Android-Image-Cropper's CropImageActivity (not served by Maven Central): only what this app calls.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops without user interaction: decodes the source Uri (the intent data), takes the centred
 * region of the requested aspect ratio (less the padding ratio on each side), scales it to the
 * requested size, writes a JPEG to the cache dir and finishes with its file Uri as the result data.
 * On failure it finishes with CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE and the exception.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            result.setData(crop(getIntent()));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Intent intent) throws IOException {
        Uri source = intent.getData();
        if (source == null) {
            throw new IOException("No image to crop");
        }
        int reqWidth = intent.getIntExtra(CropImage.EXTRA_REQ_WIDTH, 0);
        int reqHeight = intent.getIntExtra(CropImage.EXTRA_REQ_HEIGHT, 0);
        boolean exact = CropImageView.RequestSizeOptions.RESIZE_EXACT.name()
                .equals(intent.getStringExtra(CropImage.EXTRA_REQ_OPTIONS));
        int aspectX = intent.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = intent.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        float padding = Math.max(0f, Math.min(0.45f, intent.getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f)));

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Cannot decode " + source);
        }
        // Crop window in source pixels, then the largest power-of-two sampling that keeps it at
        // least as large as the requested size.
        float cropW = bounds.outWidth;
        float cropH = bounds.outHeight;
        if (aspectX > 0 && aspectY > 0) {
            if (cropW * aspectY > cropH * aspectX) {
                cropW = cropH * aspectX / aspectY;
            } else {
                cropH = cropW * aspectY / aspectX;
            }
        }
        cropW *= 1 - 2 * padding;
        cropH *= 1 - 2 * padding;
        int sample = 1;
        while (reqWidth > 0 && reqHeight > 0
                && cropW / (sample * 2) >= reqWidth && cropH / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap full = decode(source, options);
        if (full == null) {
            throw new IOException("Cannot decode " + source);
        }
        float scale = (float) full.getWidth() / bounds.outWidth;
        int w = Math.max(1, Math.min(full.getWidth(), Math.round(cropW * scale)));
        int h = Math.max(1, Math.min(full.getHeight(), Math.round(cropH * scale)));
        Bitmap cropped = Bitmap.createBitmap(full, (full.getWidth() - w) / 2, (full.getHeight() - h) / 2, w, h);
        if (exact && reqWidth > 0 && reqHeight > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, reqWidth, reqHeight, true);
        }
        File out = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (OutputStream os = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return Uri.fromFile(out);
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
