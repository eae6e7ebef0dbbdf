package com.weltavan.lighting.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Robolectric's own shadow of MediaStore.Images.Media.getBitmap hands back a blank 100x100 bitmap
 * whatever the Uri holds. This one decodes the image the Uri points to, as Android does. Use with
 * {@code @Config(shadows = DecodingImagesMediaShadow.class)} and NATIVE graphics.
 */
@Implements(MediaStore.Images.Media.class)
public class DecodingImagesMediaShadow {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream in = cr.openInputStream(url)) {
            if (in == null) {
                throw new FileNotFoundException(url.toString());
            }
            return BitmapFactory.decodeStream(in);
        }
    }
}
