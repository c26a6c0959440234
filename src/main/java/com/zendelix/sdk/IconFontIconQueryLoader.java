/*
 * Glide model loader that turns an IconFontIconQuery into an HTTP request. The URL comes from
 * PlatformDataModule, and fetching is delegated to the wrapped GlideUrl loader. Each request gets
 * a User-Agent header from the configuration and, when one can be built, an Authorization header.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.Headers;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.zendelix.sdk.api.HeaderHelper;
import com.zendelix.sdk.api.image.IconFontIconQuery;
import com.zendelix.sdk.modules.PlatformDataModule;

import com.bumptech.glide.load.model.GlideUrl;

import com.bumptech.glide.load.model.stream.BaseGlideUrlLoader;

import java.io.InputStream;
import java.util.Map;

public class IconFontIconQueryLoader extends BaseGlideUrlLoader<IconFontIconQuery> {

    private final PlatformDataModule mPlatformDataModule;

    public IconFontIconQueryLoader(PlatformDataModule platformDataModule, ModelLoader<GlideUrl, InputStream> wrapped) {
        super(wrapped);

        mPlatformDataModule = platformDataModule;
    }

    @Override
    public String getUrl(IconFontIconQuery model, int width, int height, Options options) {
        // Width, height and options are ignored, so every size of the same query maps to one URL.
        return mPlatformDataModule.iconFontIconUrl(model);
    }

    @Override
    public com.bumptech.glide.load.model.Headers getHeaders(IconFontIconQuery model, int width, int height, Options options) {
        // The inherited headers are only read for an existing Authorization value. The builder
        // below starts empty, so no other inherited header is passed on.
        final Headers headers = super.getHeaders(model, width, height, options);
        final Map<String, String> map = (headers != null) ? headers.getHeaders() : null;

        final LazyHeaders.Builder builder = new LazyHeaders.Builder();
        builder.setHeader("User-Agent", mPlatformDataModule.getConfiguration().getUserAgent());

        // HeaderHelper builds the value from the configured credentials and any existing
        // Authorization value. A null result leaves the header out.
        final String authorizationValue = HeaderHelper.authorizationHeaderValue(mPlatformDataModule
                .getConfiguration()
                .getCredentials(), map != null ? map.get("Authorization") : null);
        if (authorizationValue != null) {
            builder.setHeader("Authorization", authorizationValue);
        }

        return builder.build();
    }

    @Override
    public boolean handles(@NonNull IconFontIconQuery iconFontIconQuery) {
        // Every IconFontIconQuery is accepted.
        return true;
    }
}
