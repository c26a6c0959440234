/*
 * Plugs OAImage into Glide's model loading. build asks Glide for the loader that turns a GlideUrl
 * into an InputStream. The returned loader converts each image to a URL through the image module
 * and hands that URL to the delegate loader. An image without its own size is first rebuilt to
 * keep its aspect ratio within the target's width and height.
 */
package com.zendelix.sdk;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.modules.ImageModule;

import java.io.InputStream;

/**
 * Loads an {@link OAImage} from the URL the image module builds for it, sized to the target unless
 * the image has its own size, through the loader registered for {@link GlideUrl}.
 */
public class OAImageLoaderFactory implements ModelLoaderFactory<OAImage, InputStream> {

    private final ImageModule mImageModule;

    public OAImageLoaderFactory(ImageModule imageModule) {
        mImageModule = imageModule;
    }

    @NonNull
    @Override
    public ModelLoader<OAImage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
        final ModelLoader<GlideUrl, InputStream> urlLoader = multiFactory.build(GlideUrl.class, InputStream.class);
        return new ModelLoader<OAImage, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(@NonNull OAImage image, int width, int height, @NonNull Options options) {
                // Applies only when Glide knows a concrete size: if both dimensions are
                // SIZE_ORIGINAL, the image is left as it is. For example, a 300 × 200 target and
                // no mSize give maintainAspect(300, 200).
                if (image.mSize == null && (width != Target.SIZE_ORIGINAL || height != Target.SIZE_ORIGINAL)) {
                    image = image.newBuilder().maintainAspect(width, height).build();
                }
                String url = image.createUrl(mImageModule);
                // A null URL returns null load data, so Glide gets no data from this loader.
                return url != null ? urlLoader.buildLoadData(new GlideUrl(url), width, height, options) : null;
            }

            @Override
            public boolean handles(@NonNull OAImage image) {
                // Images without an id are declined, so Glide never passes them to buildLoadData.
                return image.mId != null;
            }
        };
    }

    /**
     * Nothing to release: the delegate URL loader comes from Glide's registry.
     */
    @Override
    public void teardown() {
    }
}
