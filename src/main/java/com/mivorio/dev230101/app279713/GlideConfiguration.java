package com.mivorio.dev230101.app279713;

import com.bumptech.glide.f_2;

/**
 * Glide Options.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(final f_2 builder) {
        // Decode bitmaps as ARGB_8888
        builder.g =
            com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
