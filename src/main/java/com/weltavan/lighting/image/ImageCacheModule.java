package com.weltavan.lighting.image;

import android.content.Context;

import com.bumptech.glide.load.engine.cache.LruResourceCache;

// Image loader module that sets a 10 MiB cache and turns off manifest parsing
public final class ImageCacheModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(Context context, com.bumptech.glide.GlideBuilder builder) {
        // 10485760 bytes is 10 × 1024 × 1024, so the cache limit set here is 10 MiB.
        builder.setMemoryCache(new LruResourceCache(10485760));
    }

    /**
     * Returning false from this hook means no modules are read from the manifest, so only this
     * module configures the loader.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
