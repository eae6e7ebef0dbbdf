// Stand-in for Android-Image-Cropper's CropImageView (not served by Maven Central): only what this app calls.
package com.theartofdev.edmodo.cropper;

import android.net.Uri;

/** Holds the cropper's types the app uses; the interactive crop view itself is not provided. */
public class CropImageView {

    private CropImageView() {
    }

    /** How the cropped image is resized to the requested size. */
    public enum RequestSizeOptions {
        /** Keep the cropped size. */
        NONE,
        /** Scale to exactly the requested width and height. */
        RESIZE_EXACT
    }

    /** Outcome of a crop: the output image, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image (a JPEG in the app's cache dir), or null on error. */
        public Uri getUri() {
            return uri;
        }

        /** Why the crop failed, or null. */
        public Exception getError() {
            return error;
        }
    }
}
