/*
 * The app-level Glide module. It makes GlideUrl fetches go through an OkHttp client that adds
 * default headers. It also registers loaders for the SDK's image model types, some producing
 * InputStreams to decode and others Bitmaps directly. Manifest parsing is turned off, so only
 * annotation-registered modules are used.
 */
package com.zendelix.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.zendelix.sdk.api.avalanchereport.AvalancheIconImage;
import com.zendelix.sdk.api.coroutine.DefaultHeaderInterceptor;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.api.sync.AvalancheImageCreatorFactory;
import com.zendelix.sdk.api.sync.LocalImageDataSource;
import com.zendelix.sdk.api.sync.SocialShareImageLoaderFactory;
import com.zendelix.sdk.api.sync.StaticMapImageLoaderFactory;
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;
import com.zendelix.sdk.utils.glide.PluggableBitmapData;

import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;

import okhttp3.OkHttpClient;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Used for registering our {@link OAImage} allowing you to use <code>glide.load(OAImage)</code>
 */
@GlideModule
public final class OAAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);

        // Use OkHttp as the data fetcher for GlideUrl-based service calls
        final OAX oa = new OAX(context);
        // Supplies the device locales, user agent and credentials for the header interceptor
        // below.
        final Configuration configuration = oa.getConfiguration();
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(new DefaultHeaderInterceptor(configuration.getDeviceLocales(), configuration.getUserAgent(), configuration.getCredentials()))
                .build();
        // replace drops every previously registered GlideUrl loader, so all Glide URL fetches use
        // this client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(okHttpClient));

        // prepend puts each factory ahead of the loaders already registered for its model type, so
        // these are tried first.
        registry.prepend(OAImage.class, InputStream.class, new LocalImageDataSource(context));
        registry.prepend(StaticMapImage.class, InputStream.class, new StaticMapImageLoaderFactory(context, oa.staticMap()));
        // AvalancheIconImage and, below, PluggableBitmapData are decoded straight to Bitmap
        // instead of InputStream.
        registry.prepend(AvalancheIconImage.class, Bitmap.class, new AvalancheImageCreatorFactory(context));
        registry.prepend(WaypointIconLoaderFactory.OAWaypointIcon.class, InputStream.class, new WaypointIconLoaderFactory(oa.platformData()));
        registry.prepend(PluggableBitmapData.class, Bitmap.class, PluggableBitmapCreatorFactory.INSTANCE);
        registry.prepend(SocialShareImage.class, InputStream.class, new SocialShareImageLoaderFactory(context, oa.socialShareImage()));
    }

    /**
     * Manifest parsing for Glide modules is disabled.
     */
    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false means modules declared in AndroidManifest meta-data are ignored.
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Currently none
    }
}
