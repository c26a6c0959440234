/*
 * Converts route segments to GeoJSON, adding the segment's input type to each LineString feature
 * as "inputType". Each segment's features are merged, then all segments of a tour path are merged
 * into one GeoJSON.
 */
package routenavigation

import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath

fun Segment.toGeoJsonWithInputType(): GeoJson {
    val features = this.asGeoJson().features.map { feature ->
        // Tag all LineString features with the segment's input type
        if (feature.geometry.type == GeoJson.Type.LINE_STRING) {
            feature.newBuilder()
                .addProperty("inputType", meta.inputType.mRawValue)
                .build()
        } else {
            // Features that are not LineStrings pass through without the property.
            feature
        }
    }
    return GeoJsonUtils.merge(features)
}

fun TourPath.toGeoJson(): GeoJson {
    return GeoJsonUtils.merge(segments.mapNotNull { it.toGeoJsonWithInputType() })
}
