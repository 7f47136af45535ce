package com.pelvario.lagudandoa.katolikofflinemp3;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a{
	@Override
    public final void a(GlideBuilder builder) {
        // Bitmaps decode as 32-bit ARGB_8888, which keeps full colour and alpha at four bytes per
        // pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
