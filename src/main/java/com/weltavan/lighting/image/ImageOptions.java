/*
 * Subclass of the image library's request options whose overrides call the library method and
 * return the result typed as ImageOptions. A chain such as new ImageOptions().override(100,
 * 100).priority(Priority.HIGH) therefore stays an ImageOptions from start to end.
 * ImageRequestManager depends on this type, because it wraps any plain options it receives in an
 * ImageOptions before storing them.
 */
package com.weltavan.lighting.image;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

/**
 * Adds no state of its own; every override only delegates to the parent and changes the declared
 * return type.
 */
public final class ImageOptions extends com.bumptech.glide.request.RequestOptions {
    // Overrides that narrow the return type so chained calls keep this class
    @Override
    public ImageOptions apply(com.bumptech.glide.request.RequestOptions other) {
        // The downcast holds only if the parent returns an ImageOptions; any other object would
        // throw ClassCastException here.
        return (ImageOptions) super.apply(other);
    }

    @Override
    public ImageOptions autoClone() {
        return (ImageOptions) super.autoClone();
    }

    @Override
    public ImageOptions clone() {
        return (ImageOptions) super.clone();
    }

    @Override
    public ImageOptions decode(Class<?> clazz) {
        return (ImageOptions) super.decode(clazz);
    }

    @Override
    public ImageOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (ImageOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public ImageOptions downsample(DownsampleStrategy strategy) {
        return (ImageOptions) super.downsample(strategy);
    }

    @Override
    public ImageOptions lock() {
        // lock() is called for its effect, and this is returned directly instead of casting the
        // parent's result.
        super.lock();
        return this;
    }

    @Override
    public ImageOptions optionalCenterCrop() {
        return (ImageOptions) super.optionalCenterCrop();
    }

    @Override
    public ImageOptions optionalCenterInside() {
        return (ImageOptions) super.optionalCenterInside();
    }

    @Override
    public ImageOptions optionalFitCenter() {
        return (ImageOptions) super.optionalFitCenter();
    }

    @Override
    public ImageOptions optionalTransform(Transformation<Bitmap> transformation) {
        return (ImageOptions) super.optionalTransform(transformation);
    }

    @Override
    public <T> ImageOptions optionalTransform(Class<T> clazz, Transformation<T> transformation) {
        return (ImageOptions) super.optionalTransform(clazz, transformation);
    }

    /**
     * Width and height go unchanged to the parent, which records them as the target size for the
     * request.
     */
    @Override
    public ImageOptions override(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }

    @Override
    public ImageOptions priority(Priority priority) {
        return (ImageOptions) super.priority(priority);
    }

    /**
     * Generic over T, so the value passed must match the type that the Option key declares.
     */
    @Override
    public <T> ImageOptions set(com.bumptech.glide.load.Option<T> option, T value) {
        return (ImageOptions) super.set(option, value);
    }

    @Override
    public ImageOptions signature(com.bumptech.glide.load.Key key) {
        return (ImageOptions) super.signature(key);
    }

    @Override
    public ImageOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public ImageOptions skipMemoryCache(boolean skip) {
        return (ImageOptions) super.skipMemoryCache(skip);
    }

    @Override
    public ImageOptions transform(Transformation<Bitmap> transformation) {
        return (ImageOptions) super.transform(transformation);
    }
}
