package com.weltavan.lighting.image;

import android.content.Context;

import c.a.a.p.o.y.g_2;

// Image loader module that sets a 10 MiB cache and turns off manifest parsing
public final class ImageCacheModule extends c.a.a.r.a_2 {
    @Override
    public void b(Context context, c.a.a.f_2 builder) {
        // 10485760 bytes is 10 × 1024 × 1024, so the cache limit set here is 10 MiB.
        builder.b(new g_2(10485760));
    }

    /**
     * Returning false from this hook means no modules are read from the manifest, so only this
     * module configures the loader.
     */
    @Override
    public boolean c() {
        return false;
    }
}
