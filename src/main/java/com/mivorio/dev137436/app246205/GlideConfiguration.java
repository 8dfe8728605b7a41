/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 bitmaps when decoding images.
 */
package com.mivorio.dev137436.app246205;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Sets the builder's decode format to PREFER_ARGB_8888.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no loaders are added to Glide's defaults.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
