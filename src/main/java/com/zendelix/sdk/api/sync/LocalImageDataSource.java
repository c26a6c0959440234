/*
 * Plugs into Glide so that images with a local id, or images stored offline, can be loaded from
 * the repository. The factory builds a LocalOAImageLoader that wraps the OAImage-to-InputStream
 * loader supplied by the MultiModelLoaderFactory. A local id that is not stored offline and maps
 * to one backend id is sent to that wrapped loader with the backend id. Any other handled image
 * gets a LocalStreamFetcher, which asks the repository for a bitmap of the needed size and gives
 * Glide an InputStream of it. The Glide cache key for these locally fetched images is built from
 * the image id.
 */
package com.zendelix.sdk.api.sync;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAImage;
import com.zendelix.sdk.api.image.BaseImageOptions;
import com.zendelix.sdk.api.util.StreamUtils;
import com.zendelix.sdk.utils.CollectionUtils;

import com.bumptech.glide.load.model.GlideUrl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * The local {@link ModelLoaderFactory} to load local images or images from the offline repository.
 */
public class LocalImageDataSource implements ModelLoaderFactory<OAImage, InputStream>
{
    private final Context mContext;

    /**
     * Construct a LocalImageDataSource for the given context.
     *
     * @param context the Android context.
     */
    public LocalImageDataSource(Context context)
    {
        mContext = context;
    }

    @NonNull
    @Override
    public ModelLoader<OAImage, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory)
    {
        // Asks Glide for the loader registered for OAImage to InputStream and keeps it so images
        // can be delegated once a backend id is known.
        return new LocalOAImageLoader(mContext, multiFactory.build(OAImage.class, InputStream.class));
    }

    @Override
    public void teardown()
    {
        // empty
    }

    /**
     * The model loader for local images which delegates to the default image loader once a local id has a backend id.
     */
    public static class LocalOAImageLoader implements ModelLoader<OAImage, InputStream>
    {
        private static final String LOCAL_IMAGE_URI_TEMPLATE = "local://image/%s";

        @NonNull
        private final Context mContext;

        private final ModelLoader<OAImage, InputStream> mDefaultImageLoader;

        /**
         * Looked up once here and reused for every offline check and id mapping.
         */
        private final RepositoryManager mRepositoryManager;

        /**
         * Construct the LocalOAImageLoader.
         *
         * @param context           the Android context.
         * @param defaultImageLoader the model loader for images, used to load images by their backend id.
         */
        public LocalOAImageLoader(@NonNull Context context, ModelLoader<OAImage, InputStream> defaultImageLoader)
        {
            mContext = context;
            mDefaultImageLoader = defaultImageLoader;
            mRepositoryManager = RepositoryManager.instance(mContext);
        }

        @Nullable
        @Override
        public LoadData<InputStream> buildLoadData(@NonNull OAImage oaImage, int width, int height, @NonNull Options options)
        {
            final BaseImageOptions.Size size;
            // With no explicit size on the image, one is derived from Glide's target width and
            // height through maintainAspect; the built image is used only to read that size.
            if (oaImage.mSize == null) {
                size = oaImage.newBuilder().maintainAspect(width, height).build().mSize;
            } else {
                size = oaImage.mSize;
            }

            // Delegation needs a default loader, a local id and no offline copy; an image stored
            // offline is read locally even if it has a backend id.
            if (mDefaultImageLoader != null && SyncUtils.isLocalId(oaImage.mId) &&
                !mRepositoryManager.getOffline().hasOfflineImageId(oaImage.mId)) {
                List<String> backendIds = mRepositoryManager.mapLocalIdsToBackendIdsOrFail(CollectionUtils.wrap(oaImage.mId));
                if (backendIds != null && backendIds.size() == 1) {
                    // The default loader builds the load data for the backend id and may return
                    // null.
                    return mDefaultImageLoader.buildLoadData(oaImage.newBuilder().id(backendIds.get(0)).build(),
                        width, height, options);
                }
            }

            // Reached for offline images, for local ids that cannot be mapped, or when there is no
            // default loader.
            ObjectKey objectKey = new ObjectKey(String.format(Locale.ENGLISH, LOCAL_IMAGE_URI_TEMPLATE, oaImage.mId));
            return new LoadData<>(objectKey, new LocalStreamFetcher(mContext, oaImage.mId, size));
        }

        @Override
        public boolean handles(@NonNull OAImage oaImage)
        {
            // Images with neither a local id nor an offline copy are not handled here, so Glide
            // tries its other loaders.
            return SyncUtils.isLocalId(oaImage.mId) || mRepositoryManager.getOffline().hasOfflineImageId(oaImage.mId);
        }
    }

    /**
     * The {@link DataFetcher} loading a local image from the repository.
     */
    public static class LocalStreamFetcher implements DataFetcher<InputStream>
    {
        @NonNull
        private final Context mContext;

        @NonNull
        private final String mId;

        @NonNull
        private final BaseImageOptions.Size mSize;

        /**
         * Set in loadData and cleared by cancel.
         */
        @Nullable
        private BaseRequest<Bitmap> mImageRequest;

        public LocalStreamFetcher(@NonNull Context context, @NonNull String id, @NonNull BaseImageOptions.Size size)
        {
            mContext = context;
            mId = id;
            mSize = size;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback)
        {
            // The request is kept so that cancel can stop it.
            mImageRequest = RepositoryManager.instance(mContext).loadImage(mId,
                mSize.getWidth(), mSize.getHeight());
            mImageRequest.async(bitmap -> {
                // A null or recycled bitmap is reported to Glide as a load failure, with an
                // IOException that names the id.
                if (bitmap != null && !bitmap.isRecycled()) {
                    callback.onDataReady(StreamUtils.bitmapAsInputStream(bitmap, true));
                } else {
                    callback.onLoadFailed(new IOException("Local image with id " + mId + " could not be loaded"));
                }
            });
        }

        @Override
        public void cleanup()
        {
            // empty
        }

        @Override
        public void cancel()
        {
            // Repeated cancel calls are harmless, because the field is cleared after the first
            // one.
            if (mImageRequest != null) {
                mImageRequest.cancel();
                mImageRequest = null;
            }
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass()
        {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource()
        {
            // Reports the data as coming from local disk, which Glide takes into account when
            // deciding how to cache the result.
            return DataSource.DATA_DISK_CACHE;
        }
    }
}
