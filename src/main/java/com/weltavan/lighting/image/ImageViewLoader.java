package com.weltavan.lighting.image;

import android.content.Context;
import android.widget.ImageView;

// Loads an image resource into an ImageView
public class ImageViewLoader {

    /**
     * The request starts from the manager tied to the given context, so its lifecycle follows that
     * context.
     */
    public static void loadResource(Context context, ImageView view, int resourceId) {
        ImageLoaders.getLoader(context)
                .loadImage(resourceId)
                .into(view);
    }
}
