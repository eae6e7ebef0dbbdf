package com.bumptech.glide;

import android.content.Context;

import com.weltavan.lighting.image.ImageCacheModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor generates for the app's module (ImageCacheModule); Glide 4.2
 * loads it by this name and takes its request-manager factory, so Glide.with() hands out
 * ImageRequestManager (ImageLoaders casts to it).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final ImageCacheModule appGlideModule = new ImageCacheModule();

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
