package com.velvitia.face.paste;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module: Glide's annotation processor generates GlideRequests and GlideRequest
 * from it, and Glide hands them out through ImageLoader.
 */
@GlideModule
public final class AppImageModule extends AppGlideModule {
}
