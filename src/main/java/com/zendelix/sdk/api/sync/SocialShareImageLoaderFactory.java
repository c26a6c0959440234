/*
 * Plugs SocialShareImage models into Glide. The factory builds a loader that turns each image
 * description into a concrete URL and hands it to Glide's own URL loader for the download. The
 * loader fits the image to the target size, swaps the object id for its backend id through
 * RepositoryManager, and asks the social share image module for the URL. Any step that yields no
 * value makes it return null instead of load data.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.request.target.Target;
import com.zendelix.sdk.api.socialshareimage.SocialShareImage;
import com.zendelix.sdk.modules.SocialShareImageModule;
import com.zendelix.sdk.utils.CollectionUtils;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;
import java.util.List;

/**
 * A factory for loading social share images via the social share image module
 */
public class SocialShareImageLoaderFactory implements ModelLoaderFactory<SocialShareImage, InputStream> {

    private final Context mContext;
    private final SocialShareImageModule mSocialShareImageModule;

    public SocialShareImageLoaderFactory(Context context, SocialShareImageModule socialShareImageModule) {
        this.mContext = context;
        this.mSocialShareImageModule = socialShareImageModule;
    }

    @Override
    public ModelLoader<SocialShareImage, InputStream> build(MultiModelLoaderFactory factory) {
        // The delegate is the loader Glide has registered for GlideUrl to InputStream, fetched
        // from the multi-factory each time build runs.
        ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader = factory.build(GlideUrl.class, InputStream.class);
        return new SocialSharingImageLoader(
                mContext,
                mSocialShareImageModule,
                defaultUrlModelLoader);
    }

    @Override
    public void teardown() {
        // Ignored
    }

    /**
     * The model loader for {@link SocialShareImage} objects.
     */
    public static class SocialSharingImageLoader implements ModelLoader<SocialShareImage, InputStream> {

        private final SocialShareImageModule mSocialShareImageModule;
        private final RepositoryManager mRepositoryManager;
        private final ModelLoader<GlideUrl, InputStream> mDefaultUrlModelLoader;

        public SocialSharingImageLoader(Context context,
                SocialShareImageModule socialShareImageModule,
                ModelLoader<GlideUrl, InputStream> defaultUrlModelLoader) {
            mRepositoryManager = RepositoryManager.instance(context);
            mSocialShareImageModule = socialShareImageModule;
            mDefaultUrlModelLoader = defaultUrlModelLoader;
        }

        /**
         * Each rebuild step replaces the local image variable with a new object from newBuilder,
         * so the image Glide passed in is never modified.
         */
        @Override
        public LoadData<InputStream> buildLoadData(@NonNull SocialShareImage image, int width, int height, @NonNull Options options) {
            // Restrict to the given bounds
            if (height != Target.SIZE_ORIGINAL || width != Target.SIZE_ORIGINAL) {
                // Runs when at least one dimension is a real size rather than SIZE_ORIGINAL.
                // Without an mSize the image keeps its aspect ratio; otherwise the operation of
                // the existing size is reused with the new bounds. For example, a 300 by 200
                // target on an image without mSize becomes maintainAspect(300, 200).
                if (image.mSize == null) {
                    image = image.newBuilder().maintainAspect(width, height).build();
                } else {
                    image = image.newBuilder().specificOperation(image.mSize.getOperation(), width, height).build();
                }
            }

            if (image.getOoiId() == null) {
                return null;
            }

            // The single id is mapped inside a one-element list. Anything but exactly one mapped
            // id, including a null list, ends the load with null.
            List<String> realIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(image.getOoiId()));
            if (realIds != null && realIds.size() == 1) {
                image = image.newBuilder().ooiId(realIds.get(0)).build();
            } else {
                return null;
            }

            String url = image.createUrl(mSocialShareImageModule);
            if (url == null) {
                return null;
            }

            GlideUrl imageUrl = new GlideUrl(url);
            // Delegates to Glide's URL loader with the same width, height and options that were
            // used to size the image.
            return mDefaultUrlModelLoader.buildLoadData(imageUrl, width, height, options);
        }

        @Override
        public boolean handles(@NonNull SocialShareImage socialShareImage) {
            // Accepts every SocialShareImage; an image that cannot be loaded is reported by
            // buildLoadData returning null.
            return true;
        }
    }
}
