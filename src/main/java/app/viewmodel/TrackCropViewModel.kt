/*
 * Crops a loaded track to the part between two position ratios and keeps the cut times that go
 * with it. When the repository is created, onTrackLoaded is registered on it; it restores the
 * uncropped path if the track was cropped before, sets cutEndTime to the full duration and builds
 * a CropResult asynchronously. That result is a table of sampleCount positions, each mapped to a
 * segment and a coordinate. applyCrop reads this table, so it does nothing until the table exists.
 * It rebuilds the start and end segments through SegmentRouter, removes the segments outside them,
 * writes cut times into the summary and pushes the new path through update. saveCrop stores the
 * pre-crop path as the original, and cancelEditing restores the loaded track.
 */
package app.viewmodel

import android.app.Application
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zendelix.sdk.OAX
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.verbose.Track
import app.extensions.observeForeverOnce
import app.extensions.originalPathBuilder
import app.extensions.indexOfSegment
import app.extensions.pathMetrics
import app.livedata.OoiEditViewModel
import app.route.segment.MapController
import app.route.segment.SegmentRouter
import kotlin.math.roundToInt

class TrackCropViewModel(
    application: Application
) : TrackEditViewModel(application) {

    /**
     * Stays empty until setCropResult receives the asynchronous result, and applyCrop returns
     * early while it has no value.
     */
    private val cropResultData = MutableLiveData<CropResult>()

    val cropResult: LiveData<CropResult>
        get() = cropResultData

    /**
     * Offset of the crop start from the start of the track.
     */
    var cutStartTime: Long = 0L

    /**
     * Offset of the crop end from the start of the track.
     */
    var cutEndTime: Long = 0L

    // Track as loaded, used as the base for cropping
    var track: Track? = null
        private set

    /**
     * Runs buildCropResult through buildCropResultAsync, and onCleared cancels it.
     */
    private val oaxClient = OAX(application)

    /**
     * Number of sampled crop positions along the track.
     */
    val sampleCount: Int = 1005

    /**
     * True if the track crop was applied.
     */
    private var modified = false

    val isModified: Boolean
        get() = modified

    /**
     * Adds up point-to-point distances along every segment's main coordinates. previousLocation
     * restarts in each segment, so the gap between two segments is not counted. The ratio of the
     * summary length to this measured distance is later used to scale the cropped summary length;
     * for example, 12000 / 10000 gives 1.2. With zero measured distance, the Double division
     * yields an infinite or NaN ratio, not an exception.
     */
    private fun buildCropResult(track: Track): CropResult {
        val segmentList = track.path?.segments ?: emptyList()

        var distance = 0F
        segmentList.forEach { segment ->
            val mainCoordinates = segment.main.joinedCoordinates()

            var previousLocation: ApiLocation? = null
            mainCoordinates.forEach { currentLocation ->
                distance += previousLocation?.distanceTo(currentLocation)?.toFloat() ?: 0F
                previousLocation = currentLocation
            }
        }

        val originalLength = track.path?.meta?.summary?.length ?: 0.0
        val lengthRatio = originalLength / distance

        // One entry per sample, null where no location was found
        val cropLocations = mutableListOf<CropLocation?>()
        for (index in 0 until sampleCount) {
            // Floating-point division, so the first sample gets ratio 0.0 and the last sample gets
            // ratio 1.0.
            cropLocations.add(findCropLocation(track, index / (sampleCount - 1.0)))
        }

        return CropResult(track, cropLocations, lengthRatio)
    }

    /**
     * Converts a ratio to a distance along metrics.length and then finds the first coordinate
     * whose running distance reaches it. Whole segments ending before the target are skipped by
     * their length. Inside the chosen segment, point-to-point distances are added on top. For
     * example, with length 1000 and ratio 0.25 the target is 250; with segments 200 and 300 long,
     * the first is skipped with segmentLength 200, and the second is walked until the total
     * reaches 250. Returns null when length is not positive or the target is never reached.
     */
    internal fun findCropLocation(track: Track, positionRatio: Double): CropLocation? {
        val length = track.metrics?.length ?: 0
        if (length <= 0) {
            return null
        }

        val lengthPosition = length * positionRatio

        var segmentLength = 0.0
        var cropLocation: CropLocation? = null

        // path must be non-null whenever metrics length is positive, or this throws.
        for (segment in track.path!!.segments) {
            if (cropLocation != null) {
                break
            }

            val endPosition = segmentLength + segment.length
            // Strict comparison, so a target lying exactly on a segment end is searched inside
            // that segment.
            if (lengthPosition > endPosition) {
                segmentLength = endPosition
                continue
            }

            val coordinates = segment.main.joinedCoordinates()
            for ((number, currentLocation) in coordinates.withIndex()) {
                // Index 0 has no predecessor, so a result always has locationNumber 1 or more.
                if (number == 0) {
                    continue
                }
                if (number > coordinates.size) {
                    break
                }

                val previousLocation = coordinates[number - 1]
                segmentLength += currentLocation.distanceTo(previousLocation)
                if (cropLocation != null || segmentLength < lengthPosition) {
                    continue
                }

                // A matched segment must have an id, or this throws.
                cropLocation = CropLocation(segment.id!!, currentLocation, number)
                break
            }
        }

        return cropLocation
    }

    /**
     * Expects 0 <= start <= end <= 1. Ratios are rounded to sample indices; for example, 0.3
     * becomes 1004 * 0.3 = 301.2, which rounds to 301.
     */
    fun applyCrop(
        startPositionRatio: Double,
        endPositionRatio: Double
    ) {
        val track = track ?: return

        if (track.path?.meta?.summary == null) {
            return
        }

        val cropLocations = cropResultData.value?.cropLocations ?: return
        val startNumber = ((sampleCount - 1) * startPositionRatio).roundToInt()
        val endNumber = ((sampleCount - 1) * endPositionRatio).roundToInt()

        if (startPositionRatio < 0.0 || startPositionRatio > endPositionRatio || endPositionRatio > 1.0) {
            return
        }

        if (startNumber > cropLocations.size || endNumber > cropLocations.size) {
            return
        }

        // The full range keeps the track untouched: cutStartTime becomes 0, cutEndTime the full
        // duration, and modified is not set.
        if (startNumber == 0 && endNumber == sampleCount - 1) {
            cutStartTime = 0
            cutEndTime = computeCutDuration(track.path!!.segments)
            return
        }

        // Track has actually been modified now
        modified = true

        // A start at sample 0 and an end at the last sample, or at 0, give null, and no rebuild
        // happens for that side. Otherwise the location is taken from the sample one index before.
        val routeSampleStart = if (startNumber == 0) null else cropLocations[startNumber - 1]
        val routeSampleEnd =
            if (endNumber == sampleCount - 1 || endNumber == 0) null else cropLocations[endNumber - 1]

        val activeMapController = MapController()
        // Falls back to the routing module's default speed when the track has no average speed;
        // the value is passed to both rebuilds.
        val averageSpeed = track.metrics?.speed?.average
            ?: RoutingModule.DEFAULT_ROUTING.speed.default

        var modifiedTrack = track
        var segmentIdStart: String? = routeSampleStart?.segmentId
        var segmentIdEnd: String? = routeSampleEnd?.segmentId

        // Rebuilds the start segment at the sampled point. A null result ends the crop without
        // updating the track.
        routeSampleStart?.also {
            modifiedTrack = SegmentRouter.rebuild(
                modifiedTrack,
                segmentIdStart ?: it.segmentId,
                it.point,
                0.0,
                averageSpeed,
                activeMapController,
                track.category
            ) ?: return
        }

        routeSampleEnd?.also {
            // Search end segment from the result of any start update
            // as inserts/removals might have shift it between both calls.
            if (modifiedTrack.path!!.segments.size != track.path!!.segments.size) {
                // For example, if the loaded path had 5 segments and the start rebuild produced 6,
                // the end segment's old index is shifted by +1. If it then lands on or past the
                // last index, the crop stops.
                val segmentEndIndex =
                    track.path!!.indexOfSegment(it.segmentId) + (modifiedTrack.path!!.segments.size - track.path!!.segments.size)
                if (segmentEndIndex >= modifiedTrack.path!!.segments.size - 1) {
                    return
                }

                segmentIdEnd = modifiedTrack.path!!.segments[segmentEndIndex].id
            }

            modifiedTrack = SegmentRouter.rebuild(
                modifiedTrack,
                segmentIdEnd ?: it.segmentId,
                it.point,
                0.0,
                averageSpeed,
                activeMapController,
                track.category
            ) ?: return
        }

        // segmentIdStart still holds the id sampled before the rebuild, and it is looked up in the
        // rebuilt path.
        val modifiedTrackBuilder = modifiedTrack.path!!.newBuilder()
        var segmentsRemoved = 0

        if (segmentIdStart != null) {
            val segmentIndex = modifiedTrack.path!!.indexOfSegment(segmentIdStart!!)
            if (segmentIndex >= 0) {
                // Removes every segment up to and including the start segment; an index of 2
                // removes 3 segments from the front.
                repeat(segmentIndex + 1) {
                    modifiedTrackBuilder.remove(0)
                }
                segmentsRemoved += (segmentIndex + 1)
            }
        }

        if (segmentIdEnd != null) {
            // The removals above already shifted the items, but only when the start segment has actually been removed
            val segmentIndex = modifiedTrack.path!!.indexOfSegment(segmentIdEnd!!) + 1 - segmentsRemoved

            if (segmentIndex >= 0) {
                repeat(modifiedTrack.path!!.segments.size - segmentsRemoved - segmentIndex) {
                    modifiedTrackBuilder.remove(segmentIndex) // Remove at same position all the time
                }
            }
        }

        // Compute and apply cut start/end
        val cutTimes = computeCutTimes(
            routeSampleStart,
            routeSampleEnd,
            startPositionRatio,
            endPositionRatio
        )

        // Only runs when computeCutTimes returns a pair. The rebuilt summary length is multiplied
        // by the CropResult ratio, 1.0 if absent; for example, 8000 * 1.2 gives 9600.
        cutTimes?.let {
            val newMeta = modifiedTrack.path!!.meta.summary.newBuilder()
                .cutEndTime(it.second)
                .cutStartTime(it.first)
                .length(
                    modifiedTrack.path!!.meta.summary.length * (cropResult.value?.length
                        ?: 1.0)
                )
                .build()
            modifiedTrackBuilder.meta(modifiedTrack.path!!.meta.newBuilder().summary(newMeta).build())
        }

        // The finished path is used for point, path, bbox and recomputed metrics in a single
        // update.
        val finalPath = SegmentRouter.finish(modifiedTrackBuilder.build())

        update {
            point(finalPath.point)
            path(finalPath)
            bbox(finalPath.bbox)
            metrics(finalPath.pathMetrics(true))
        }
    }

    // Returns the cut start and end timestamps, or null if both are 0.
    // Also updates cutStartTime and cutEndTime.
    internal fun computeCutTimes(
        routeSampleStart: CropLocation?,
        routeSampleEnd: CropLocation?,
        startPositionRatio: Double,
        endPositionRatio: Double
    ): Pair<Long, Long>? {
        // Reads the loaded track, not the rebuilt one, so locationNumber values match the
        // coordinates sampled by findCropLocation.
        val track = track ?: return null

        cutStartTime = 0
        cutEndTime = 0

        var cutStartTimestamp: Long = 0
        var cutEndTimestamp: Long = 0
        var timestampsAvailable = true

        for (segment in track.path!!.segments) {
            if (!timestampsAvailable) {
                break
            }

            for (feature in segment.main.features) {
                val timeList = if (feature.properties?.path("times") != null) {
                    (feature.properties!!.path("times")).map { it.asLong() }
                } else {
                    emptyList()
                }
                // Every feature needs exactly one "times" entry per coordinate; one mismatch
                // switches to the length-based estimate below.
                if (timeList.size != feature.joinedCoordinates().size) {
                    timestampsAvailable = false
                    break
                }

                // If the current segment is neither start nor end segment, "cut" its whole duration, else only parts of it
                if (routeSampleStart?.segmentId == segment.id || routeSampleEnd?.segmentId == segment.id) {
                    if (routeSampleStart != null && routeSampleStart.segmentId == segment.id &&
                        timeList.size > routeSampleStart.locationNumber
                    ) {
                        // A zero entry counts as unset, and the next non-zero one is used. For
                        // example, times [1000, 0, 0, 1600] with locationNumber 1 give 1600,
                        // adding 600 to cutStartTime.
                        cutStartTimestamp = timeList[routeSampleStart.locationNumber]
                        if (cutStartTimestamp == 0L) {
                            // Use the next timestamp that is set
                            for (index in routeSampleStart.locationNumber + 1 until timeList.size) {
                                if (timeList[index] != 0L) {
                                    cutStartTimestamp = timeList[index]
                                    break
                                }
                            }
                        }
                        cutStartTime += cutStartTimestamp - timeList[0]
                    }
                    if (routeSampleEnd != null && routeSampleEnd.segmentId == segment.id &&
                        timeList.size > routeSampleEnd.locationNumber
                    ) {
                        cutEndTimestamp = timeList[routeSampleEnd.locationNumber]
                        if (cutEndTimestamp == 0L) {
                            // Use the next timestamp that is set
                            for (index in routeSampleEnd.locationNumber + 1 until timeList.size) {
                                if (timeList[index] != 0L) {
                                    cutEndTimestamp = timeList[index]
                                    break
                                }
                            }
                        }
                        cutEndTime += cutEndTimestamp - timeList[0]
                    }
                } else {
                    // Each feature of a segment that is neither the start nor the end segment adds
                    // its full first-to-last time span to cutStartTime.
                    cutStartTime += timeList[timeList.size - 1] - timeList[0]
                    continue
                }

                // Fall back to the first/last timestamp of the track if none was found

                if (cutStartTimestamp == 0L) {
                    // Falls back to the first time of the first feature of the first segment.
                    cutStartTimestamp = track.path!!.segments.firstOrNull()?.main?.features?.firstOrNull()?.properties
                        ?.path("times")?.map { it.asLong() }?.firstOrNull() ?: 0L
                }
                if (cutEndTimestamp == 0L) {
                    // Falls back to the last time of the last feature of the last segment.
                    cutEndTimestamp = track.path!!.segments.lastOrNull()?.main?.features?.lastOrNull()?.properties
                        ?.path("times")?.map { it.asLong() }?.lastOrNull() ?: 0L
                }
            }
        }

        // If no timestamp is available, compute cut data using segments lengths and crop interval
        if (!timestampsAvailable) {
            // For example, a full duration of 3600 with ratios 0.25 and 0.75 gives 900 and 2700,
            // stored both as the timestamps and as the cut times.
            val fullDuration = computeCutDuration(track.path!!.segments).toDouble()
            cutStartTimestamp = (fullDuration * startPositionRatio).toLong()
            cutStartTime = cutStartTimestamp
            cutEndTimestamp = (fullDuration * endPositionRatio).toLong()
            cutEndTime = cutEndTimestamp
        }

        if (cutEndTime == 0L) {
            // A zero end offset is replaced by the full duration, as in onTrackLoaded.
            cutEndTime = computeCutDuration(track.path!!.segments)
        }

        // The pair holds timestamps, which are written into the summary, while the offsets stay in
        // the two properties.
        return if (cutStartTimestamp != 0L || cutEndTimestamp != 0L) {
            Pair(cutStartTimestamp, cutEndTimestamp)
        } else {
            null
        }
    }

    /**
     * Returns the last time of the last feature of the last segment minus the first time of the
     * first feature of the first segment; for example, 1600 - 1000 = 600. Returns 0 when any of
     * these is missing.
     */
    internal fun computeCutDuration(
        segmentList: List<Segment>
    ): Long {
        if (segmentList.isEmpty()) {
            return 0L
        }

        // If times are not available for any edge, return 0
        val firstSegment = segmentList.firstOrNull() ?: return 0L
        val startFeature = firstSegment.main?.features?.firstOrNull() ?: return 0L

        val lastSegment = segmentList.lastOrNull() ?: return 0L
        val endFeature = lastSegment.main?.features?.lastOrNull() ?: return 0L

        val timesAtStart = startFeature.properties?.path("times")?.map { it.asLong() } ?: emptyList()
        val timesAtEnd = endFeature.properties?.path("times")?.map { it.asLong() } ?: emptyList()

        // Returns 0 when either times list is empty; otherwise first() or last() would throw.
        if (timesAtEnd.lastOrNull() == null ||
            timesAtStart.lastOrNull() == null
        ) {
            return 0L
        }

        return timesAtEnd.last() - timesAtStart.first()
    }

    override fun onCleared() {
        super.onCleared()

        // Cancels work still pending in the client, such as a crop result that has not been
        // delivered.
        oaxClient.cancel()
    }

    /**
     * Pushes the track kept by onTrackLoaded, possibly the restored uncropped one, back to the
     * repository and clears the flag.
     */
    fun cancelEditing() {
        modified = false
        repository.value = track
    }

    /**
     * Saves the cropped path only if the loaded path has neither cut time. In that case the cut
     * times go into its summary and the loaded path becomes its original. In every case the flag
     * is cleared and navigation closes with the saved event.
     */
    fun saveCrop() {
        val previousPath = detailed.value?.path ?: return
        val originalPathToCrop = track?.path

        // Only store the crop if the loaded track has not been cropped before
        if (originalPathToCrop != null &&
            originalPathToCrop.meta?.summary != null &&
            (originalPathToCrop.meta?.summary?.cutStartTime
                ?: originalPathToCrop.meta?.summary?.cutEndTime) == null
        ) {
            // Built from the loaded path, which holds the full segments, so the uncropped state
            // can be restored on a later load.
            val modifiedOriginal = originalPathToCrop.original.originalPathBuilder()
                .from(originalPathToCrop)
                .build()

            val summary = previousPath.meta?.summary?.newBuilder()
                ?.cutStartTime(cutStartTime)
                ?.cutEndTime(cutEndTime)
                ?.build()
            val meta = previousPath.meta?.newBuilder()
                ?.summary(summary ?: previousPath.meta?.summary)
                ?.build()
            val tourPath = previousPath.newBuilder()
                .meta(meta ?: previousPath.meta)
                .original(modifiedOriginal)
                .build()

            update {
                path(tourPath)
                point(tourPath.point)
                bbox(tourPath.bbox)
                metrics(
                    tourPath.pathMetrics()
                )
            }
        }

        modified = false
        saveAndNavigate(NavigationEvent.CLOSE_SAVED)
    }

    override fun createRepository(
        application: Application,
        ooiId: String?,
        arguments: Bundle?,
        savedInstanceState: Bundle?
    ): OoiEditViewModel<Track> {
        // onTrackLoaded is registered through observeForeverOnce before the repository is
        // returned.
        val repository = super.createRepository(application, ooiId, arguments, savedInstanceState)
        repository.observeForeverOnce(this::onTrackLoaded)
        return repository
    }

    /**
     * A track with an original meta and both cut times is treated as cropped before. Its segments
     * and meta are taken from the original, and the original is kept attached. Metrics are
     * recomputed but keep the loaded speed, and the restored path is pushed through update. The
     * sample table is then built from the resulting track.
     */
    private fun onTrackLoaded(t: Track?) {
        val loadedTrack = t ?: return

        track = if (loadedTrack.path?.original?.meta != null &&
            loadedTrack.path?.meta?.summary?.cutStartTime != null &&
            loadedTrack.path?.meta?.summary?.cutEndTime != null
        ) {
            // If track is partially edited, a previous original will be available
            // Restore segments and meta from it
            val originalPath = loadedTrack.path!!.original!!
            val modifiedPath = loadedTrack.path!!.newBuilder()
                .meta(loadedTrack.path!!.original?.meta)
                .segments(originalPath.segments)
                .original(originalPath)
                .build()

            val modifiedMetrics = modifiedPath.pathMetrics(true)
                ?.newBuilder()
                ?.speed(
                    loadedTrack.metrics.speed
                )
                ?.build()

            update {
                point(modifiedPath.point)
                path(modifiedPath)
                bbox(modifiedPath.bbox)
                metrics(modifiedMetrics)
            }
            loadedTrack.newBuilder()
                .path(modifiedPath)
                .metrics(modifiedMetrics)
                .point(modifiedPath.point)
                .build()
        } else {
            // Otherwise the loaded track is used as is
            loadedTrack
        }

        // Starts the end offset at the full duration of the chosen track.
        cutEndTime = computeCutDuration(track?.path?.segments ?: listOf())

        buildCropResultAsync(track ?: loadedTrack)
    }

    /**
     * Hands buildCropResult to the client's util block and delivers its result to setCropResult
     * through the async callback.
     */
    fun buildCropResultAsync(track: Track) {
        oaxClient
            .util()
            .block { buildCropResult(track) }
            .async(this::setCropResult)
    }

    private fun setCropResult(cropResult: CropResult?) {
        this.cropResultData.value = cropResult
    }

    /**
     * cropLocations has one entry per sample, null where none was found. length is the
     * summary-to-measured distance ratio, not a distance.
     */
    class CropResult(
        val track: Track,
        val cropLocations: List<CropLocation?>,
        val length: Double
    )

    /**
     * locationNumber indexes the segment's joined main coordinates, point is the coordinate at
     * that index, and computeCutTimes uses the same index into the "times" lists.
     */
    data class CropLocation internal constructor(
        val segmentId: String,
        val point: ApiLocation,
        val locationNumber: Int
    )

}
