/*
 * Edits a route segment at the point where a location was projected onto its line. It can remove
 * or replace the vertex there, insert a new vertex, split the segment in two, or cut it into up to
 * three pieces around the two neighbouring points. Each editing method first maps the flat
 * coordinate index of the projection onto one feature of the segment's main collection and
 * rebuilds that feature's coordinates. It then merges all features back into a new segment, using
 * the segment's routing speed or the default. The projection counts as lying on pointBefore or
 * pointAfter when it is within tolerance of it, and pointBefore wins when both are close;
 * splitting also carries the "times" and relative "from"/"to" properties across the cut.
 */
package app.route.segment

import app.extensions.segmentMetaBuilder
import app.extensions.toApiLocation
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment

/**
 * pointBefore and pointAfter are later found by indexOf in coordinate lists, so they must be equal
 * (by equals) to vertices of the segment. tolerance is compared against distanceTo results, so it
 * uses the same unit.
 */
class SegmentSplitter(
    val tolerance: Double,
    val segment: Segment,
    private val defaultSpeed: Double,
    private val plumbLocation: RouteMatching.PlumbLocation,
    private val pointBefore: ApiLocation,
    private val pointAfter: ApiLocation,
    private val categoryTree: CategoryTree?
) {

    /**
     * Converted once at construction, and shared by the tolerance checks and by the vertex that
     * splitFeature adds in the middle of a split.
     */
    private val plumbPoint: ApiLocation = plumbLocation.location.toApiLocation()

    /**
     * @return The new segment if the endpoint marker can be removed or null otherwise.
     */
    fun removeEndpoint(): Segment? {
        // Remove from the endpoint
        if (isAtEndpoint()) {
            // Requires main to be non-null, or this throws. The mutable copy is edited while the
            // original list drives the search below, so removals do not disturb the index
            // arithmetic.
            val segmentFeatures = segment.main!!.features.toMutableList()
            var coordinatesSoFar = 0

            // Stays 0 if plumbLocation.index is beyond the total coordinate count, so such an
            // index silently edits the first feature.
            var containingFeatureIndex = 0
            for ((index, geoJsonFeature) in segment.main.features.withIndex()) {
                coordinatesSoFar += geoJsonFeature.joinedCoordinates().size
                // Cumulative sizes locate the feature. For example, with feature sizes 3 and 4 and
                // index 5: after the first feature the total is 3 and 5 < 3 fails, after the
                // second it is 7, so feature 1 is chosen.
                if (plumbLocation.index < coordinatesSoFar) {
                    containingFeatureIndex = index
                    break
                }
            }

            val coordinates = segmentFeatures[containingFeatureIndex].joinedCoordinates().toMutableList()

            when {
                // The splitPoint is at the starting point of the clicked feature
                pointBefore.distanceTo(plumbPoint) < tolerance -> {
                    // Removes only the first coordinate equal to pointBefore.
                    coordinates.removeAt(coordinates.indexOf(pointBefore))
                    segmentFeatures.removeAt(containingFeatureIndex)
                    // A feature left with no coordinates is dropped instead of being rebuilt
                    // empty, so the feature count can shrink by one.
                    if (coordinates.isNotEmpty()) {
                        segmentFeatures.add(containingFeatureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
                    }
                }

                // The splitPoint is at the end point of the clicked feature
                pointAfter.distanceTo(plumbPoint) < tolerance -> {
                    coordinates.removeAt(coordinates.indexOf(pointAfter))
                    segmentFeatures.removeAt(containingFeatureIndex)
                    if (coordinates.isNotEmpty()) {
                        segmentFeatures.add(containingFeatureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
                    }
                }

                else -> return null
            }

            // The segment's own routing speed takes precedence, and defaultSpeed applies only when
            // meta, routing or speed is null.
            val speed = segment.meta?.routing?.speed ?: defaultSpeed
            return segment.newBuilder()
                .from(GeoJsonUtils.merge(segmentFeatures).toSegmentSource(speed))
                .build()
        }

        return null
    }

    /**
     * pointBefore is checked first, so when both neighbours are within tolerance the earlier one
     * is returned; with neither close the projection itself is returned.
     */
    fun nearestEndpoint(): ApiLocation {
        return when {
            pointBefore.distanceTo(plumbPoint) < tolerance -> pointBefore
            pointAfter.distanceTo(plumbPoint) < tolerance -> pointAfter
            else -> plumbPoint
        }
    }

    /**
     * @return The new segment with [to] inserted.
     */
    fun insertPoint(to: ApiLocation): Segment {
        // Insert
        val segmentFeatures = segment.main!!.features.toMutableList()
        var coordinatesSoFar = 0
        var index = 0

        var containingFeatureIndex = 0
        for ((i, geoJsonFeature) in segment.main.features.withIndex()) {
            // Computed before this feature's size is added, so it is the offset inside the
            // feature. For example, sizes 3 and 4 with index 5 give 5 - 3 = 2 in feature 1.
            val indexInFeature = plumbLocation.index - coordinatesSoFar
            coordinatesSoFar += geoJsonFeature.joinedCoordinates().size
            if (plumbLocation.index < coordinatesSoFar) {
                index = indexInFeature
                containingFeatureIndex = i
                break
            }
        }

        val coordinates = segmentFeatures[containingFeatureIndex].joinedCoordinates().toMutableList()

        when {
            // The splitPoint is at the starting point of the clicked feature
            pointBefore.distanceTo(plumbPoint) < tolerance -> {
                val clickIndex = coordinates.indexOf(pointBefore)
                coordinates.removeAt(clickIndex)
                // Near an endpoint the vertex is replaced in place rather than a new one being
                // added, so the coordinate count is unchanged.
                coordinates.add(clickIndex, to)
                segmentFeatures.removeAt(containingFeatureIndex)
                segmentFeatures.add(containingFeatureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
            }

            // The splitPoint is at the end point of the clicked feature
            pointAfter.distanceTo(plumbPoint) < tolerance -> {
                val clickIndex = coordinates.indexOf(pointAfter)
                coordinates.removeAt(clickIndex)
                coordinates.add(clickIndex, to)
                segmentFeatures.removeAt(containingFeatureIndex)
                segmentFeatures.add(containingFeatureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
            }

            else -> {
                // Otherwise the new point goes just after the vertex at the projection's offset.
                // For example, offset 2 inserts at position 3, between the vertices at 2 and 3.
                coordinates.add(index + 1, to)
                segmentFeatures.removeAt(containingFeatureIndex)
                segmentFeatures.add(containingFeatureIndex, LineString.builder().coordinates(coordinates).build().asFeature())
            }
        }

        val speed = segment.meta?.routing?.speed ?: defaultSpeed
        return segment.newBuilder()
            .from(GeoJsonUtils.merge(segmentFeatures).toSegmentSource(speed))
            .build()
    }

    fun split(): Pair<Segment, Segment> {
        val segmentFeatures = segment.main!!.features.toMutableList()

        var coordinatesSoFar = 0
        var index = 0

        var containingFeatureIndex = 0
        for ((i, geoJsonFeature) in segment.main.features.withIndex()) {
            val indexInFeature = plumbLocation.index - coordinatesSoFar
            coordinatesSoFar += geoJsonFeature.joinedCoordinates().size
            if (plumbLocation.index < coordinatesSoFar) {
                index = indexInFeature
                containingFeatureIndex = i
                break
            }
        }
        // Features before the containing one go to the first half unchanged.
        val segmentFirstFeatures = segmentFeatures.take(containingFeatureIndex).toMutableList()
        // Takes every feature after the containing one. For example, with 4 features (lastIndex 3)
        // and containing index 1, takeLast(2) gives features 2 and 3.
        val segmentSecondFeatures = segmentFeatures.takeLast(segmentFeatures.lastIndex - containingFeatureIndex).toMutableList()

        val coordinates = segmentFeatures[containingFeatureIndex].joinedCoordinates()
        val containingFeature = segmentFeatures[containingFeatureIndex]

        // For a feature of 5 coordinates (lastIndex 4) with offset 2: near pointBefore the pieces
        // are 0..2 and 2..4, sharing vertex 2. Near pointAfter they are 0..3 and 3..4, sharing
        // vertex 3. Otherwise they are 0..2 plus the projection, and the projection plus 3..4.
        when {
            // The splitPoint is at the starting point of the clicked feature
            pointBefore.distanceTo(plumbPoint) < tolerance -> {
                // Split at split point
                val (featureSplit1, featureSplit2) = splitFeature(containingFeature, index + 1, coordinates.lastIndex - index + 1)

                // Add split features to segment split 1 & 2
                segmentFirstFeatures.add(featureSplit1)
                // The split piece goes before the later features so the second half keeps route
                // order.
                segmentSecondFeatures.add(0, featureSplit2)
            }

            // The splitPoint is at the end point of the clicked feature
            pointAfter.distanceTo(plumbPoint) < tolerance -> {
                // Split at split point
                val (featureSplit1, featureSplit2) = splitFeature(containingFeature, index + 2, coordinates.lastIndex - index)

                // Add split features to segment split 1 & 2
                segmentFirstFeatures.add(featureSplit1)
                segmentSecondFeatures.add(0, featureSplit2)
            }

            else -> {
                // Split at split point
                val (featureSplit1, featureSplit2) = splitFeature(containingFeature, index + 1, coordinates.lastIndex - index, true)

                // Add split features to segment split 1 & 2
                segmentFirstFeatures.add(featureSplit1)
                segmentSecondFeatures.add(0, featureSplit2)
            }
        }

        // Build new segments
        val speed = segment.meta?.routing?.speed ?: defaultSpeed
        // Must run before merging, since it rewrites the "from"/"to" values of both lists in place
        // so each half runs from 0.
        normalizeSegments(segmentFirstFeatures, segmentSecondFeatures)

        val segmentSplit1 = segment.newBuilder()
            .from(GeoJsonUtils.merge(segmentFirstFeatures).toCategorizedSegmentSource(speed, categoryTree))
            .build()

        // The first half keeps the original segment's identity via newBuilder. The second gets
        // fresh meta that copies only routing and input type, defaulting to MANUAL, with its point
        // taken from its first feature.
        val segmentSplit2 = Segment.builder()
            .from(GeoJsonUtils.merge(segmentSecondFeatures).toCategorizedSegmentSource(speed, categoryTree))
            .meta(
                Segment.Meta.builder()
                    .routing(segment.meta?.routing)
                    .inputType(segment.meta?.inputType ?: InputType.MANUAL)
                    .point(segmentSecondFeatures.first().point)
                    .build()
            )
            .build()
        return segmentSplit1 to segmentSplit2
    }

    /**
     * index is how many coordinates the first piece takes from the start, and
     * coordinateCountFromEnd is how many the second takes from the end. Without addPlumbPoint, any
     * overlap between them is a vertex present in both pieces.
     */
    private fun splitFeature(
        featureToSplit: GeoJsonFeature,
        index: Int, coordinateCountFromEnd: Int, addPlumbPoint: Boolean = false
    ): Pair<GeoJsonFeature, GeoJsonFeature> {
        val coordinates = featureToSplit.joinedCoordinates()
        val toSplit1 = coordinates.take(index).toMutableList()
        val toSplit2 = coordinates.takeLast(coordinateCountFromEnd).toMutableList()
        // Per-coordinate timestamps, or an empty list when the property is absent, which leaves
        // both pieces without times.
        val times = featureToSplit.properties?.get("times")?.map { it.asLong() } ?: listOf()

        if (addPlumbPoint) {
            toSplit1.add(plumbPoint)
            toSplit2.add(0, plumbPoint)
        }

        // The whole unsplit line, used only as the denominator of the length ratio.
        val feature = LineString.builder().coordinates(coordinates).build()
        val feature1 = LineString.builder().coordinates(toSplit1).build()
        val feature2 = LineString.builder().coordinates(toSplit2).build()

        // Fraction of the feature's length that falls in the first piece, with the projection
        // included when it was added.
        val lengthRatio = GeoJsonUtils.length(feature1) / GeoJsonUtils.length(feature)

        val from = featureToSplit.properties?.get("from")?.asDouble(Double.NaN) ?: Double.NaN
        val to = featureToSplit.properties?.get("to")?.asDouble(Double.NaN) ?: Double.NaN

        // If "from" or "to" is missing or not numeric, the pieces carry none of the original
        // feature's properties, except "times" added below.
        var modifiedFeature1 = feature1.asFeature()
        var modifiedFeature2 = feature2.asFeature()
        if (!from.isNaN() && !to.isNaN()) {
            // Relative position of the split point, interpolated by length
            val splitAt = (((to - from) * lengthRatio) + from)

            // The split position interpolates linearly by length. For example, from 0.2, to 0.6
            // and ratio 0.25 give 0.2 + 0.4 × 0.25 = 0.3, which becomes the first piece's "to" and
            // the second piece's "from".
            modifiedFeature1 = modifiedFeature1.newBuilder()
                .properties(featureToSplit.properties)
                .removeProperty("to")
                .addProperty("to", splitAt)
                .build()

            modifiedFeature2 = modifiedFeature2.newBuilder()
                .properties(featureToSplit.properties)
                .removeProperty("from")
                .removeProperty("to")
                .addProperty("from", splitAt)
                .addProperty("to", to)
                .build()
        }

        return if (times.isNotEmpty()) {
            val times1 = times.take(index).toMutableList()
            val times2 = times.takeLast(coordinateCountFromEnd).toMutableList()

            if (addPlumbPoint) {
                // The added projection vertex has no timestamp of its own, so it repeats the
                // neighbouring vertex's time on each side.
                times1.add(times1.last())
                times2.add(0, times2.first())
            }

            // Times are written only when they match the coordinate counts one-to-one. Otherwise
            // each piece keeps whatever "times" it copied with the properties above.
            if (times1.size == toSplit1.size && times2.size == toSplit2.size) {
                val timesArr1 = ObjectMappers.getSharedMapper().createArrayNode()
                times1.forEach { timesArr1.add(it) }
                val timesArr2 = ObjectMappers.getSharedMapper().createArrayNode()
                times2.forEach { timesArr2.add(it) }

                modifiedFeature1 = modifiedFeature1.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", timesArr1)
                    .build()

                modifiedFeature2 = modifiedFeature2.newBuilder()
                    .removeProperty("times")
                    .addProperty("times", timesArr2)
                    .build()
            }

            modifiedFeature1 to modifiedFeature2
        } else {
            modifiedFeature1 to modifiedFeature2
        }
    }

    /**
     * Works only on complex segments and returns null otherwise, or when either neighbour is not a
     * vertex of the joined line. The middle result is always present, while the outer pieces are
     * null when there is nothing before pointBefore or after pointAfter.
     */
    fun splitAtEndpoints(): Triple<Segment?, Segment?, Segment?>? {
        // Split off the parts before and after the endpoints
        if (segment.isComplex) {
            val coordinates: List<ApiLocation> = segment.main?.joinedCoordinates() ?: listOf()
            val startIndex = coordinates.indexOf(pointBefore)
            val endIndex = coordinates.indexOf(pointAfter)
            if (startIndex != -1 && endIndex != -1) {
                // For example, 10 coordinates with start 3 and end 6 give a start piece of
                // vertices 0..3 and an end piece of 6..9. Both pieces include their boundary
                // vertex.
                val needStart = startIndex > 0
                val needEnd = endIndex < coordinates.lastIndex
                val coordinatesStart = coordinates.take(startIndex + 1)
                val coordinatesEnd = coordinates.takeLast(coordinates.size - endIndex)
                val split1 = if (needStart) {
                    Segment.builder()
                        .from(coordinatesStart.toLineSegmentSource(segment.meta?.routing?.speed ?: defaultSpeed))
                        .meta(
                            segment.meta.segmentMetaBuilder()
                                .point(coordinatesStart.firstOrNull())
                                .inputType(InputType.MANUAL)
                                .build()
                        )
                        .build()
                } else {
                    null
                }

                // The middle piece keeps the original segment via newBuilder but is reduced to the
                // single point pointBefore with ROUTING input. It inherits the original meta only
                // when no start piece took it.
                val split2 = segment.newBuilder()
                    .from(listOf(pointBefore).toLineSegmentSource(segment.meta?.routing?.speed ?: defaultSpeed))
                    .meta(
                        (if (needStart) Segment.Meta.builder() else segment.meta.segmentMetaBuilder())
                            .point(pointBefore)
                            .inputType(InputType.ROUTING)
                            .build()
                    )
                    .build()

                val split3 = if (needEnd) {
                    Segment.builder()
                        .from(coordinatesEnd.toLineSegmentSource(segment.meta?.routing?.speed ?: defaultSpeed))
                        .meta(
                            Segment.Meta.builder()
                                .point(pointAfter)
                                .inputType(InputType.MANUAL)
                                .build()
                        )
                        .build()
                } else {
                    null
                }

                return Triple(split1, split2, split3)
            }
        }

        return null
    }

    // Rewrites the relative from/to values of the segment features, scaled and chained from 0
    private fun rescaleSegments(segmentFeatures: MutableList<GeoJsonFeature>, scale: Double) {
        var fromSoFar = 0.0
        val iterator = segmentFeatures.listIterator()
        while (iterator.hasNext()) {
            val segmentFeature = iterator.next()
            val type = segmentFeature.properties?.path("type")?.asText()
            if (type == "segment") {
                val from = segmentFeature.properties?.path("from")?.asDouble(Double.NaN) ?: Double.NaN
                val to = segmentFeature.properties?.path("to")?.asDouble(Double.NaN) ?: Double.NaN
                if (!(from.isNaN() || to.isNaN())) {
                    // Each rescaled feature continues from where the previous one ended, capped at
                    // 1. For example, scale 2 turns [0, 0.3] and [0.3, 0.5] into [0, 0.6] and
                    // [0.6, 1.0]. Features that are not of type "segment", or lack numbers,
                    // neither change nor advance the chain.
                    val newTo = (((to - from) * scale) + fromSoFar).coerceAtMost(1.0)
                    iterator.set(
                        segmentFeature.newBuilder()
                            .removeProperty("from")
                            .removeProperty("to")
                            .addProperty("from", fromSoFar)
                            .addProperty("to", newTo)
                            .build()
                    )

                    fromSoFar = newTo
                }
            }
        }
    }

    /**
     * The first "segment" feature of the second half with a numeric "from" marks the split
     * position. The first half is stretched by 1/knownTo and the second by 1/(1 - knownTo). For
     * example, knownTo 0.4 gives scales 2.5 and about 1.67.
     */
    private fun normalizeSegments(segmentFirstFeatures: MutableList<GeoJsonFeature>, segmentLastFeatures: MutableList<GeoJsonFeature>) {
        val knownToFeature = segmentLastFeatures.find {
            val properties = it.properties
            properties != null && properties.path("type").asText() == "segment" && !properties.path("from").asDouble(Double.NaN).isNaN()
        }

        if (knownToFeature != null) {
            // After the split this is normally the splitAt value that splitFeature wrote into the
            // second piece.
            val knownTo = knownToFeature.properties?.path("from")?.asDouble()
            if (knownTo != null) {
                rescaleSegments(segmentFirstFeatures, 1.0 / knownTo)
                rescaleSegments(segmentLastFeatures, 1.0 / (1.0 - knownTo))
            }
        }
    }

    fun isAtEndpoint(): Boolean {
        // True when either neighbour is within tolerance of the projection, because
        // nearestEndpoint otherwise returns the projection itself.
        return nearestEndpoint() == pointBefore || nearestEndpoint() == pointAfter
    }
}
