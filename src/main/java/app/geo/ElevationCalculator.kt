package app.geo

import android.content.Context
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.showcase.OAApplication
import kotlin.math.floor
import kotlin.math.max

/**
 * Elevation profile numbers of a track (altitude range, length, distance of every point) and its
 * resampling, plus checks against the project region (the bounding box of the app's region
 * geometry; without one, or without a location, nothing counts as outside).
 */
object ElevationCalculator {

    class ElevationStats(
        private val minAltitude: Double?,
        private val maxAltitude: Double?,
        private val distance: Double?,
        private val distances: List<Double>,
    ) {
        fun hasMinAltitude() = minAltitude != null
        fun getMinAltitude() = minAltitude ?: 0.0
        fun hasMaxAltitude() = maxAltitude != null
        fun getMaxAltitude() = maxAltitude ?: 0.0
        fun hasDistance() = distance != null
        fun getDistance() = distance ?: 0.0
        /** Distance in meters from the start to each point of the displayed locations. */
        fun getDistances(): List<Double> = distances
    }

    /** Cumulative distance in meters to each location, starting at 0. */
    @JvmStatic fun cumulativeDistances(locations: List<ApiLocation>): List<Double> {
        var sum = 0.0
        return locations.mapIndexed { i, l -> if (i > 0) sum += locations[i - 1].distanceTo(l); sum }
    }

    /**
     * Altitude range and length come from [original]; the per-point distances from [displayed],
     * or from [original] when null. Missing altitudes are skipped; fewer than two points have no length.
     */
    @JvmStatic fun stats(original: List<ApiLocation>, displayed: List<ApiLocation>?): ElevationStats {
        val altitudes = original.filter { it.hasAltitude() }.map { it.altitude }
        val distance = if (original.size > 1) cumulativeDistances(original).last() else null
        return ElevationStats(altitudes.minOrNull(), altitudes.maxOrNull(), distance, cumulativeDistances(displayed ?: original))
    }

    /**
     * Up to [count] points evenly spaced along the track, at least [minStepMeters] apart, with
     * position and altitude interpolated between the original points; ends are kept.
     */
    @JvmStatic fun resample(locations: List<ApiLocation>, count: Int, minStepMeters: Int): List<ApiLocation> {
        if (locations.size < 2 || count < 2) return locations
        val cumulative = cumulativeDistances(locations)
        val total = cumulative.last()
        if (total <= 0.0) return locations
        val step = max(total / (count - 1), minStepMeters.toDouble())
        val n = floor(total / step).toInt() + 1
        val result = ArrayList<ApiLocation>(n + 1)
        var segment = 0
        for (i in 0 until n) {
            val d = i * step
            while (segment < locations.size - 2 && cumulative[segment + 1] < d) segment++
            result.add(interpolate(locations[segment], locations[segment + 1], cumulative[segment], cumulative[segment + 1], d))
        }
        if (total - (n - 1) * step > 1e-6) result.add(locations.last())
        return result
    }

    private fun interpolate(a: ApiLocation, b: ApiLocation, da: Double, db: Double, d: Double): ApiLocation {
        val t = if (db > da) ((d - da) / (db - da)).coerceIn(0.0, 1.0) else 0.0
        val alt = if (a.hasAltitude() && b.hasAltitude()) a.altitude + (b.altitude - a.altitude) * t else Double.NaN
        return ApiLocation(a.latitude + (b.latitude - a.latitude) * t, a.longitude + (b.longitude - a.longitude) * t, alt)
    }

    /** The bounding box of the project region, or null when the app has none. */
    @JvmStatic fun projectRegion(context: Context?): BoundingBox? {
        val geometry = OAApplication.getComponents(context)?.geometry ?: return null
        geometry.bbox?.takeIf { it.isValid }?.let { return it }
        val points = geometry.joinedCoordinates()
        return if (points.isEmpty()) null else BoundingBox.builder().points(points).build()
    }

    @JvmStatic fun isOutsideProjectRegion(context: Context?, location: ApiLocation?): Boolean =
        projectRegion(context)?.let { location != null && !it.contains(location) } ?: false

    @JvmStatic fun isBoxOutsideProjectRegion(context: Context?, box: BoundingBox?): Boolean =
        projectRegion(context)?.let { box != null && !it.intersects(box) } ?: false

    /* The callers' other names for the outside checks: each answers true when outside the region. */
    @JvmStatic fun isOutsideRegion(context: Context?, location: ApiLocation) = isOutsideProjectRegion(context, location)
    @JvmStatic fun isOutsideRegion(context: Context?, box: BoundingBox) = isBoxOutsideProjectRegion(context, box)
    @JvmStatic fun isInProjectRegion(context: Context?, location: ApiLocation) = isOutsideProjectRegion(context, location)
    @JvmStatic fun isLocationInRegion(context: Context?, location: ApiLocation) = isOutsideProjectRegion(context, location)
    @JvmStatic fun isCoveredByElevation(context: Context?, location: ApiLocation) = isOutsideProjectRegion(context, location)
}
