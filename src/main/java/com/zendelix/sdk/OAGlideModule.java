/*
 * Library-level Glide module that registers loaders turning OAImage and IconFontIconQuery models
 * into InputStreams.
 */
package com.zendelix.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.zendelix.sdk.api.image.IconFontIconQuery;

import java.io.InputStream;

import com.bumptech.glide.module.LibraryGlideModule;

/**
 * Used for registering non-default API types (like {@link OAImage} and {@link IconFontIconQuery}) with Glide
 */
@GlideModule()
public class OAGlideModule extends LibraryGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // The OA instance supplies the image and platform-data modules the factories need.
        final OABase oa = new OA(context);

        // replace removes any loaders registered before it for these model types.
        registry.replace(OAImage.class, InputStream.class, new OAImageLoaderFactory(oa.image()));
        registry.replace(IconFontIconQuery.class, InputStream.class, new IconFontIconQueryLoaderFactory(oa.platformData()));
    }
}
