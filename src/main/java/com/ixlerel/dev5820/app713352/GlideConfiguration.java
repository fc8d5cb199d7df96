package com.ixlerel.dev5820.app713352;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
	
	@Override
	public final void a(GlideBuilder builder)
	{
		// ARGB_8888 uses four bytes per pixel, favouring quality over memory.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
