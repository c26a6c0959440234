/*
 * Turns custom mapSnapshot URIs into map bitmaps for the pluggable image loader. The companion
 * builds these URIs by giving a map source URL the mapSnapshot scheme and a bounds query of
 * west,south,east,north. load reverses that: it restores https to find the offline map config,
 * parses the bounds and enqueues a render on SnapshotScheduler. Each rejected input and each
 * snapshot error is reported as a null result rather than thrown.
 */
package app.common

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toUri
import app.basemap.OfflineMapConfig2
import app.extensions.toLatLngBounds
import app.livedata.UserMapsLiveData
import app.wear.map.SnapshotScheduler
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.snapshotter.MapSnapshot
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.offlinemap.OfflineMap
import com.zendelix.sdk.objects.project.map.BaseMapStyle
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory
import com.zendelix.sdk.utils.glide.PluggableBitmapData

class MapSnapshotBitmapLoader(
        val application: Application,
) : PluggableBitmapCreatorFactory.PluggableBitmapLoader {

    override fun canLoad(pluggableBitmapData: PluggableBitmapData): Boolean {

        // Only the scheme is checked here; the map lookup and bounds parsing in load can still
        // reject the URI.
        return pluggableBitmapData.uri?.toUri()?.scheme == "mapSnapshot"
    }

    override fun load(pluggableBitmapData: PluggableBitmapData, width: Int, height: Int, resultListener: ResultListener<Bitmap>) {

        val uri = pluggableBitmapData.uri?.toUri()

        if (uri == null || uri.scheme != "mapSnapshot") {
            resultListener.onResult(null)
            return
        }

        // If the user maps have not been loaded yet, the load fails at once instead of waiting for
        // them.
        val userMaps = UserMapsLiveData.getInstance(application).value ?: run {
            resultListener.onResult(null)
            return
        }

        // Only the scheme changes back to https. The path and query, including bounds, are kept,
        // and this string is used both for the config lookup and as the scheduler's map URL.
        val dummyWebUri = uri
            .buildUpon()
            .scheme("https")
            .build()

        // The returned config is used only as an existence check; an unknown map yields null.
        OfflineMapConfig2.fromLocalUrl(application, userMaps, dummyWebUri.toString()) ?: run {
            resultListener.onResult(null)
            return
        }

        val boundingBoxQueryParam = uri.getQueryParameter("bounds")
        val boundingBoxCoordinates = boundingBoxQueryParam?.let { boundingBoxString ->
            val boundingBoxSplitted = boundingBoxString.split(",")
            // Parts that are not numbers are dropped, so "1,x,3,4" yields three values and fails
            // the size check below.
            boundingBoxSplitted.mapNotNullTo(ArrayList()) { coordinate -> coordinate.toDoubleOrNull() }
        }

        if (boundingBoxCoordinates == null || boundingBoxCoordinates.size != 4) {
            resultListener.onResult(null)
            return
        }

        // The query holds west, south, east, north, while Mapbox from() takes north, east, south,
        // west. For example, bounds=11.0,47.0,12.0,48.0 gives north 48, east 12, south 47 and west
        // 11.
        val bounds = LatLngBounds.from(
            boundingBoxCoordinates[3],
            boundingBoxCoordinates[2],
            boundingBoxCoordinates[1],
            boundingBoxCoordinates[0],
        )

        SnapshotScheduler.enqueue(
            dummyWebUri.toString(),
            bounds,
            width = width,
            height = height,
            context = application,
            callback = { mapSnapshot: MapSnapshot ->
                resultListener.onResult(mapSnapshot.bitmap)
            },
            errorCallback = { error ->
                resultListener.onResult(null)
            }
        )
    }

    override fun cancel() {}

    companion object {
        /**
         * Builds a map snapshot URI for the given base map and bounds. The [MapSnapshotBitmapLoader]
         * can load these URIs.
         */
        @JvmStatic
        fun buildUriForMap(context: Context, baseMapName: String, name: BaseMapStyle.Name?, bounds: LatLngBounds): Uri? {

            // A context whose applicationContext is not an Application yields null.
            val applicationContext = context.applicationContext as? Application ?: return null

            val userMaps = UserMapsLiveData.getInstance(applicationContext).value ?: return null

            // If the requested style has no source, the source for the same base map with no style
            // is tried; if that is missing too, the result is null.
            val configAvailableOffline = userMaps.findMapSource(context, baseMapName, name) ?: run {
                // fall back
                userMaps.findMapSource(context, baseMapName, null) ?: return null
            }

            return buildSnapshotUri(context, configAvailableOffline, bounds)
        }

        /**
         * Builds a map snapshot URI for the given offline map. The [MapSnapshotBitmapLoader]
         * can load these URIs.
         */
        @JvmStatic
        fun buildOfflineMapUri(context: Context, offlineMap: OfflineMap): Uri? {

            val mapConfig = offlineMap.mapConfig ?: return null

            // The corners of all the map's boxes are merged into one box covering them all, e.g.
            // two boxes give four points. A null from the builder yields null.
            val boundingBox = BoundingBox.builder()
                .points(offlineMap.boundingBoxes.flatMap { boundingBox ->
                    listOf(boundingBox.northEast, boundingBox.southWest)
                })
                .build()
                ?: return null

            val bounds = boundingBox.toLatLngBounds()

            // The map's own name and style go through the same lookup and fallback as any other
            // base map.
            return buildUriForMap(context, mapConfig.name, mapConfig.style, bounds)
        }

        @JvmStatic
        fun buildSnapshotUri(context: Context, selectedMap: OfflineMapConfig2, bounds: LatLngBounds): Uri {

            // The bounds are appended to the map URL in the order that load reads back by index.
            return Uri.parse(selectedMap.getMapUrl(context)).buildUpon()
                .scheme("mapSnapshot")
                .appendQueryParameter("bounds", listOf(
                            bounds.southWest.longitude,
                            bounds.southWest.latitude,
                            bounds.northEast.longitude,
                            bounds.northEast.latitude,
                        ).joinToString(separator = ","))
                .build()
        }
    }
}
