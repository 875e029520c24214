package com.miritix.dollyparton;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void a(GlideBuilder builder) {
		// Decodes images as 32-bit ARGB, using 4 bytes per pixel.
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}
}
