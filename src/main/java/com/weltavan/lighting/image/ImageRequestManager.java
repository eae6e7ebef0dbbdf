/*
 * Request manager that creates its builders as ImageRequestBuilder and stores its request options
 * as ImageOptions. The typed builders let callers chain image requests without casting, and
 * setRequestOptions makes sure the stored options are always of the subclass type.
 */
package com.weltavan.lighting.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

// Request manager that hands out ImageRequestBuilder instances and applies ImageOptions
public class ImageRequestManager extends com.bumptech.glide.RequestManager {

    public ImageRequestManager(com.bumptech.glide.Glide glide, Lifecycle treeNode, RequestManagerTreeNode lifecycle) {
        super(glide, treeNode, lifecycle);
    }

    @Override
    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder)super.asBitmap();
    }

    @Override
    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder)super.asDrawable();
    }

    /**
     * Kept apart from the parent's load so callers get the typed builder; the downcast throws
     * ClassCastException if the parent's builder is not an ImageRequestBuilder.
     */
    public ImageRequestBuilder<Drawable> loadImage(Object model) {
        return (ImageRequestBuilder)super.load(model);
    }

    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Builders made here are bound to this manager and to the shared glide instance.
        return new ImageRequestBuilder(glide, this, resourceClass);
    }

    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions toSet) {
        // Plain RequestOptions are copied into a new ImageOptions through apply, so the parent
        // always receives the subclass; an ImageOptions is passed on unchanged.
        if (!(toSet instanceof ImageOptions)) {
            toSet = new ImageOptions().apply(toSet);
        }
        super.setRequestOptions(toSet);
    }
}
