/*
 * Glide module that makes Glide prefer 32-bit ARGB_8888 when decoding images; registerComponents
 * is empty, so the module adds no loaders or other components.
 */
package com.miritix.dollyparton;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}
	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
