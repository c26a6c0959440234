/*
 * Plugs an app-supplied bitmap loader into Glide as the model loader for PluggableBitmapData.
 * Glide calls build to get a PluggableImageCreator, which captures whatever loader is set at that
 * moment. Its handles method asks that loader whether it can load the data, and buildLoadData
 * pairs a uri-based cache key with a BitmapCreator fetcher. The fetcher passes the requested
 * dimensions to the loader and turns its asynchronous result into Glide's data-ready or failure
 * callback. Set the loader before Glide builds the model loader, because later assignments don't
 * reach loaders that were already built.
 */
package com.zendelix.sdk.utils.glide

import android.graphics.Bitmap
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.zendelix.sdk.ResultListener
import com.bumptech.glide.signature.ObjectKey
import java.util.Locale

/**
 * Return a loader for a [PluggableBitmapData] based on a [PluggableBitmapLoader]
 * which actually loads the image data.
 */
public object PluggableBitmapCreatorFactory : ModelLoaderFactory<PluggableBitmapData, Bitmap> {

    /**
     * Read only in build and teardown; while it is null, the built loader declines every model and
     * any fetch fails at once.
     */
    public var pluggableBitmapLoader: PluggableBitmapLoader? = null

    /**
     * Interface to implement when loading images.
     */
    public interface PluggableBitmapLoader {
        /**
         * Load an image for the provided [PluggableBitmapData].
         */
        public fun load(
            pluggableBitmapData: PluggableBitmapData,
            width: Int,
            height: Int,
            resultListener: ResultListener<Bitmap>
        )

        /**
         * Check if the actual images loader can load the image described by the given [PluggableBitmapData].
         */
        public fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean

        /**
         * Cancel all currently running image loads.
         */
        public fun cancel()
    }


    internal class BitmapCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?,
        private val pluggableBitmapData: PluggableBitmapData,
        private val width: Int,
        private val height: Int
    ) : DataFetcher<Bitmap> {

        override fun cleanup() {
            // do nothing
        }

        /**
         * Per-request cancellation is not passed to the loader; only teardown cancels, and it
         * cancels all running loads.
         */
        override fun cancel() {
            // do nothing
        }

        override fun getDataClass(): Class<Bitmap> =
            Bitmap::class.java

        override fun getDataSource(): DataSource =
            DataSource.LOCAL

        /**
         * Glide's priority is ignored. A null bitmap from the loader is reported as a failure
         * whose message names the data's uri.
         */
        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in Bitmap?>) {
            if (pluggableBitmapLoader == null) {
                callback.onLoadFailed(Exception("Failed to load bitmap: pluggableImageLoader is null"))
                return
            }

            pluggableBitmapLoader.load(pluggableBitmapData, width, height) { result ->
                if (result != null) {
                    callback.onDataReady(result)
                } else {
                    callback.onLoadFailed(Exception("Failed to load bitmap for ${pluggableBitmapData.uri}"))
                }
            }
        }
    }

    internal class PluggableImageCreator(
        private val pluggableBitmapLoader: PluggableBitmapLoader?
    ) : ModelLoader<PluggableBitmapData, Bitmap> {

        override fun handles(pluggableBitmapData: PluggableBitmapData): Boolean =
            pluggableBitmapLoader?.canLoad(pluggableBitmapData) ?: false

        /**
         * The cache key is only the uri plus a suffix, so "a.png" becomes "a.png#pluggable" and a
         * null uri becomes "null#pluggable"; width, height and options don't enter the key.
         */
        override fun buildLoadData(
            pluggableBitmapData: PluggableBitmapData,
            width: Int,
            height: Int,
            options: Options
        ): ModelLoader.LoadData<Bitmap> =
            ModelLoader.LoadData(
                ObjectKey(
                    String.format(
                        Locale.ENGLISH,
                        PLUGGABLE_IMAGE_URI_TEMPLATE,
                        pluggableBitmapData.uri
                    )
                ),
                BitmapCreator(
                    pluggableBitmapLoader,
                    pluggableBitmapData,
                    width,
                    height
                )
            )

        companion object {
            private const val PLUGGABLE_IMAGE_URI_TEMPLATE = "%s#pluggable"
        }
    }

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<PluggableBitmapData, Bitmap> =
        PluggableImageCreator(pluggableBitmapLoader)

    /**
     * Cancels on the loader the factory holds now, which may differ from the one captured by an
     * earlier build.
     */
    override fun teardown() {
        pluggableBitmapLoader?.cancel()
    }

}
