/*
 * Reads the region and feature switches from flavor resources once, at construction. All region
 * values derive from the bounding box, and all three are null when the string resource is missing.
 */
package app.common

import android.content.Context
import app.log.ResourceHelper
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry
import com.zendelix.sdk.objects.geojson.Polygon

/**
 * The project's map region as the flavor configures it: map__region_bbox ("west,south,east,north")
 * gives the region's bounding box, outline and centre; recommendations__enabled and
 * top_partner__enabled switch the recommendation bar and the sponsored partners.
 */
class MapState(context: Context) {

    /**
     * Parts that do not parse as numbers are dropped rather than failing, so "1,x,3,4" passes only
     * three values to BoundingBox.create.
     */
    val boundingBox: BoundingBox? = ResourceHelper.getStringResource(context, "map__region_bbox")
        ?.split(",")?.mapNotNull { it.trim().toDoubleOrNull() }?.toDoubleArray()
        ?.let { BoundingBox.create(it) }

    val center: ApiLocation? = boundingBox?.center

    val geometry: GeoJsonGeometry<*>? = boundingBox?.let { box ->
        val sw = box.southWest
        val ne = box.northEast
        // The ring runs south-west, south-east, north-east, north-west, and repeats the first
        // corner to close it, as GeoJSON requires for polygon rings.
        val ring = listOf(
            ApiLocation(sw.latitude, sw.longitude), ApiLocation(sw.latitude, ne.longitude),
            ApiLocation(ne.latitude, ne.longitude), ApiLocation(ne.latitude, sw.longitude),
            ApiLocation(sw.latitude, sw.longitude)
        )
        Polygon.builder().coordinates(listOf(ring)).bbox(box).build()
    }

    val isRecommendationsEnabled: Boolean = flag(context, "recommendations__enabled")

    val isEnabled: Boolean = flag(context, "top_partner__enabled")

    /**
     * False when the lookup yields no resource id, so a flavor without the bool turns the feature
     * off.
     */
    private fun flag(context: Context, name: String): Boolean =
        ResourceHelper.getResourceIdOrNull(context, name, "bool")?.let { context.resources.getBoolean(it) } ?: false
}
