package app.route.segment

import android.content.Context
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.WayTypeInfo
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment

/** Builds the routes of planned segments, with their figures in the "meta" property. */
object SegmentUtils {

    /**
     * The features as one segment route: earlier "meta" is dropped and the first feature gets the
     * length (m), the duration (min) at [speed] km/h and the routing category of [tree].
     */
    @JvmStatic
    fun applyRouting(collection: GeoJsonFeatureCollection, speed: Double, tree: CategoryTree?): GeoJsonFeatureCollection {
        val length = GeoJsonUtils.length(collection)
        val meta = ObjectMappers.getSharedMapper().createObjectNode()
            .put("length", length)
            .put("duration", if (speed > 0) length / (speed / 3.6) / 60.0 else 0.0)
        tree?.routing?.categoryName?.let { meta.put("category", it) }
        val features = collection.features.orEmpty().mapIndexed { index, feature ->
            feature.newBuilder().removeProperty("meta").apply { if (index == 0) addProperty("meta", meta) }.build()
        }
        return collection.newBuilder().features(features).build()
    }

    /** The way types of a line that came without any: an empty legend. */
    @JvmStatic
    fun wayTypeInfo(context: Context?, geoJson: GeoJson?): WayTypeInfo = WayTypeInfo.builder().build()

    /** A segment drawn straight to its point rather than routed along the paths. */
    @JvmStatic
    fun isDirectConnection(segment: Segment?): Boolean = segment?.meta?.inputType == InputType.MANUAL
}

fun GeoJsonFeatureCollection.toCategorizedSegmentSource(speed: Double, tree: CategoryTree?): GeoJsonFeatureCollection =
    SegmentUtils.applyRouting(this, speed, tree)

fun GeoJsonFeatureCollection.toSegmentSource(speed: Double): GeoJsonFeatureCollection = toCategorizedSegmentSource(speed, null)

/** A line through the points, or a single point, as a segment route. */
fun List<ApiLocation>.toLineSegmentSource(speed: Double): GeoJsonFeatureCollection = GeoJsonUtils.normalize(
    if (size == 1) Point.builder().coordinates(first()).build() else LineString.builder().coordinates(this).build()
).toSegmentSource(speed)

/** A drawn or imported line of more points than its two ends. */
val Segment.isComplex: Boolean
    get() = (main?.joinedCoordinates()?.size ?: 0) > 2
