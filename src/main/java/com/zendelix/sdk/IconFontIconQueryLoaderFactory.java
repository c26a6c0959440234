/*
 * Creates IconFontIconQueryLoader instances for Glide. Each one wraps whatever loader the registry
 * currently provides for GlideUrl to InputStream.
 */
package com.zendelix.sdk;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import org.jetbrains.annotations.NotNull;

import java.io.InputStream;

public class IconFontIconQueryLoaderFactory implements ModelLoaderFactory<IconFontIconQuery, InputStream> {

    private final PlatformDataModule mPlatformDataModule;

    public IconFontIconQueryLoaderFactory(PlatformDataModule platformDataModule) {
        mPlatformDataModule = platformDataModule;
    }

    @Override
    public @NotNull
    ModelLoader<IconFontIconQuery, InputStream> build(@NotNull MultiModelLoaderFactory multiFactory) {
        // The wrapped loader is resolved at build time, so a GlideUrl replacement registered in
        // the registry, such as an OkHttp one, is picked up.
        return new IconFontIconQueryLoader(mPlatformDataModule, multiFactory.build(GlideUrl.class, InputStream.class));
    }

    @Override
    public void teardown() {
        // Optional and can be empty.
    }
}
