/*
 * Configures Glide so that bitmaps are decoded preferring ARGB_8888, and registers no extra
 * components.
 */
package com.mivorio.dev230101.app279713;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide Options.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        // Decode bitmaps as ARGB_8888
        builder.setDecodeFormat(
            com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
