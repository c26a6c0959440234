/*
 * Registers with Glide as the loader factory for StaticMapImage models. build asks Glide's
 * multi-factory once for the GlideUrl loader and returns a loader that rewrites each image before
 * delegating to it. Each load fits the image to the target size, swaps its ooi id for a backend id
 * through RepositoryManager and builds the URL with StaticMapModule. Any step that cannot give a
 * URL yields null load data.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.api.staticmap.StaticMapImage;
import com.zendelix.sdk.modules.StaticMapModule;
import com.zendelix.sdk.utils.CollectionUtils;

import java.io.InputStream;
import java.util.List;

/**
 * Loads static map images through the static map module: a local ooi id is first mapped to its
 * backend id, then the image URL is handed to the loader registered for {@link GlideUrl}.
 */
public class StaticMapImageLoaderFactory implements ModelLoaderFactory<StaticMapImage, InputStream> {

    private final Context mContext;
    private final StaticMapModule mStaticMapModule;

    public StaticMapImageLoaderFactory(Context context, StaticMapModule staticMapModule) {
        mContext = context;
        mStaticMapModule = staticMapModule;
    }

    @NonNull
    @Override
    public ModelLoader<StaticMapImage, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
        // Fetched once per build, then shared by every load of the returned loader along with the
        // RepositoryManager.
        final ModelLoader<GlideUrl, InputStream> urlLoader = factory.build(GlideUrl.class, InputStream.class);
        final RepositoryManager repositoryManager = RepositoryManager.instance(mContext);
        return new ModelLoader<StaticMapImage, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull StaticMapImage image, int width, int height, @NonNull Options options) {
                // The target size applies unless the image asks for its own.
                if (image.mSize == null && (width != Target.SIZE_ORIGINAL || height != Target.SIZE_ORIGINAL)) {
                    // Example: Glide asks for 300 by 200 and the image has no size, so the image
                    // is rebuilt with maintainAspect(300, 200). With both dimensions
                    // SIZE_ORIGINAL, the image stays as it is.
                    image = image.newBuilder().maintainAspect(width, height).build();
                }
                if (image.mOoiId == null) {
                    // Without an ooi id there is nothing to map or draw, so Glide gets no load
                    // data from this loader.
                    return null;
                }
                List<String> ids = repositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(image.mOoiId));
                // A null result, or anything but exactly one mapped id, yields no load data.
                if (ids == null || ids.size() != 1) {
                    return null;
                }
                // The URL is built from a copy that carries the backend id, since the server knows
                // nothing of local ids.
                String url = image.newBuilder().ooiId(ids.get(0)).build().createUrl(mStaticMapModule);
                return url != null ? urlLoader.buildLoadData(new GlideUrl(url), width, height, options) : null;
            }

            @Override
            public boolean handles(@NonNull StaticMapImage image) {
                // Claims every StaticMapImage; images that cannot be loaded are sorted out in
                // buildLoadData by returning null.
                return true;
            }
        };
    }

    /**
     * The factory holds no resources of its own, so there is nothing to release.
     */
    @Override
    public void teardown() {
    }
}
