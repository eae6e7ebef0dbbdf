package com.weltavan.lighting.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import c.a.a.q.h_2;
import c.a.a.q.m;

// Request manager that hands out ImageRequestBuilder instances and applies ImageOptions
public class ImageRequestManager extends c.a.a.l {

    /**
     * Public so the loader can build this manager from the loader instance, tree node and
     * lifecycle.
     */
    public ImageRequestManager(c.a.a.e_2 glide, h_2 treeNode, m lifecycle) {
        super(glide, treeNode, lifecycle);
    }

    @Override
    public ImageRequestBuilder<Bitmap> m() {
        return (ImageRequestBuilder)super.m();
    }

    @Override
    public ImageRequestBuilder<Drawable> n() {
        return (ImageRequestBuilder)super.n();
    }

    public ImageRequestBuilder<Drawable> loadImage(Object model) {
        return (ImageRequestBuilder)super.q(model);
    }

    /**
     * Every typed request goes through here, so the typed helpers above all get
     * ImageRequestBuilder instances.
     */
    @Override
    public <ResourceType> ImageRequestBuilder<ResourceType> l(Class<ResourceType> resourceClass) {
        return new ImageRequestBuilder(a, this, resourceClass);
    }

    /**
     * Options that are not ImageOptions are wrapped first, so the stored options always use the
     * narrowed type.
     */
    @Override
    protected void v(c.a.a.t.d_2 toSet) {
        if (!(toSet instanceof ImageOptions)) {
            toSet = new ImageOptions().a(toSet);
        }
        super.v(toSet);
    }
}
