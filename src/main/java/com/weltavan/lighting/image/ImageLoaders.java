/*
 * Returns the image library's request manager for a context, cast to ImageRequestManager; a
 * different manager type would throw ClassCastException.
 */
package com.weltavan.lighting.image;

import android.content.Context;

public final class ImageLoaders {

    public static ImageRequestManager getLoader(Context context) {
        return (ImageRequestManager) com.bumptech.glide.Glide.with(context);
    }
}
