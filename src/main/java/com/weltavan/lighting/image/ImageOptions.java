package com.weltavan.lighting.image;

import android.graphics.Bitmap;

import c.a.a.i_2;
import c.a.a.p.m;
import c.a.a.p.o.h_2;
import c.a.a.p.q.c.k;

/**
 * Options subclass whose overrides return ImageOptions, so calls chain without casts at each step.
 */
public final class ImageOptions extends c.a.a.t.d_2 {
    // Overrides that narrow the return type so chained calls keep this class
    @Override
    public ImageOptions a(c.a.a.t.d_2 other) {
        return (ImageOptions) super.a(other);
    }

    @Override
    public ImageOptions b() {
        return (ImageOptions) super.b();
    }

    @Override
    public ImageOptions clone() {
        return (ImageOptions) super.clone();
    }

    @Override
    public ImageOptions d(Class<?> clazz) {
        return (ImageOptions) super.d(clazz);
    }

    @Override
    public ImageOptions f(h_2 diskCacheStrategy) {
        return (ImageOptions) super.f(diskCacheStrategy);
    }

    @Override
    public ImageOptions h(k strategy) {
        return (ImageOptions) super.h(strategy);
    }

    /**
     * This override returns this instead of casting the super result, so it always yields this
     * same instance.
     */
    @Override
    public ImageOptions K() {
        super.K();
        return this;
    }

    @Override
    public ImageOptions L() {
        return (ImageOptions) super.L();
    }

    @Override
    public ImageOptions M() {
        return (ImageOptions) super.M();
    }

    @Override
    public ImageOptions N() {
        return (ImageOptions) super.N();
    }

    @Override
    public ImageOptions O(m<Bitmap> transformation) {
        return (ImageOptions) super.O(transformation);
    }

    @Override
    public <T> ImageOptions Q(Class<T> clazz, m<T> transformation) {
        return (ImageOptions) super.Q(clazz, transformation);
    }

    /**
     * Width and height are passed through unchanged, and any checks on them are left to the
     * superclass.
     */
    @Override
    public ImageOptions R(int width, int height) {
        return (ImageOptions) super.R(width, height);
    }

    @Override
    public ImageOptions S(i_2 priority) {
        return (ImageOptions) super.S(priority);
    }

    @Override
    public <T> ImageOptions U(c.a.a.p.i_2<T> option, T value) {
        return (ImageOptions) super.U(option, value);
    }

    @Override
    public ImageOptions V(c.a.a.p.h_2 key) {
        return (ImageOptions) super.V(key);
    }

    @Override
    public ImageOptions X(float sizeMultiplier) {
        return (ImageOptions) super.X(sizeMultiplier);
    }

    @Override
    public ImageOptions Y(boolean skip) {
        return (ImageOptions) super.Y(skip);
    }

    @Override
    public ImageOptions Z(m<Bitmap> transformation) {
        return (ImageOptions) super.Z(transformation);
    }
}
