package com.selsaria.atpexplore;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * A simple {@link com.bumptech.glide.module.AppGlideModule} implementation.
 */
@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
    // Leave empty for now.
}
