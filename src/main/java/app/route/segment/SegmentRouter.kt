package app.route.segment

import app.extensions.indexOfSegment
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.verbose.Track

/** Finds where a point meets a segment's line, as the splitter for that place. */
class MapController {
    fun splitterAt(segment: Segment, point: ApiLocation, tolerance: Double, speed: Double, tree: CategoryTree?): SegmentSplitter? {
        val line = segment.main?.joinedCoordinates().orEmpty()
        val plumb = RouteMatching.calculatePlumb(line, point) ?: return null
        return SegmentSplitter(tolerance, segment, speed, plumb, line[plumb.index], line.getOrElse(plumb.index + 1) { line[plumb.index] }, tree)
    }
}

/** Splits the segments of a track at points and tidies the path afterwards. */
object SegmentRouter {
    /** The track with segment [segmentId] split in two at [point] (the first half keeps the id), or null if it can't be split. */
    fun rebuild(track: Track, segmentId: String, point: ApiLocation, tolerance: Double, speed: Double, controller: MapController, category: Category?): Track? {
        val path = track.path ?: return null
        val index = path.indexOfSegment(segmentId)
        if (index < 0) return null
        val (first, second) = controller.splitterAt(path.segments[index], point, tolerance, speed, category as? CategoryTree)?.split() ?: return null
        return track.newBuilder().path(path.newBuilder().replace(index, first).add(index + 1, second).build()).build()
    }

    /** The path without segments left empty by splits at their ends. */
    fun finish(path: TourPath): TourPath =
        path.newBuilder().segments(path.segments.filter { !it.main?.joinedCoordinates().isNullOrEmpty() }).build()
}
