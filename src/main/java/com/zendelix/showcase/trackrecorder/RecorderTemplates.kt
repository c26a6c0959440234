/*
 * Listens to the RouteCourseManager, registering in init and unregistering in release, and mirrors
 * its recorder state and locations into a Track. The recorder's full location list is kept in
 * locations, and segmentStart marks where the open span begins. closeSegment cuts everything after
 * that mark into a Segment. updateTrack rebuilds the track's path, waypoints and metrics from the
 * closed segments plus the open span, and publishes the result through results. It writes to the
 * repository on pause, waypoint, image and stop, and on a location update more than 30 seconds
 * after the last write. startTemplate resolves a route into a feature collection and installs a
 * RouteMatcher on the manager. startTrack restores a stored track.
 */
package com.zendelix.showcase.trackrecorder

import android.app.Application
import android.location.Location
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.tracking.TrackRecorder
import app.tracking.TrackRecorder.RecorderState
import app.livedata.SingleLiveEvent
import app.viewmodel.SnippetViewModel
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.asLocation
import com.zendelix.navigation.matching.RouteMatcher
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.navigation.NavigationQuery
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.GeoJsonFeature
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.sdk.objects.geojson.GeoJsonUtils
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Duration
import com.zendelix.sdk.objects.ooi.Elevation
import com.zendelix.sdk.objects.ooi.Metrics
import com.zendelix.sdk.objects.ooi.Times
import com.zendelix.sdk.objects.ooi.Waypoint
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.utils.TimestampUtils
import java.text.DateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Turns the recorder's locations into a [Track] of the user's tracks repository: one segment per
 * recording span (a pause or a waypoint ends a segment), saved while recording and when stopped. It
 * also loads the route (template) a recording follows and hands it to the route matcher.
 */
class RecorderTemplates(
    private val application: Application,
    private val routeCourseManager: RouteCourseManager,
) : TrackRecorder.TrackingListener {

    /**
     * NONE also stands for a recording without a route. The mode is copied into settings whenever
     * it changes.
     */
    enum class RecorderMode { NONE, NAVIGATION, TEMPLATE }

    /** The track being recorded and the route it follows. */
    class TrackingResults(val track: Track?, val collection: GeoJsonFeatureCollection?)

    /** Something the recorder screen should do, e.g. open a finished track in the editor. */
    class TrackEvent(val type: Type, val trackId: String?) {
        enum class Type { EDIT_TRACK }
    }

    private val settings = TrackRecorderSettings(application)
    private val repository get() = RepositoryManager.instance(application).tracks
    /**
     * Set with setValue on direct calls and with postValue from the async callbacks.
     */
    private val results = MutableLiveData<TrackingResults?>()
    private val events = SingleLiveEvent<TrackEvent?>()
    private val loading = MutableLiveData(SnippetViewModel.LoadState.IDLE)

    private var track: Track? = null
    private var template: GeoJsonFeatureCollection? = null
    private var mode = RecorderMode.NONE
    private var state = RecorderState.STOPPED
    /**
     * Closed segments in recording order. The open span only joins this list in closeSegment.
     */
    private val segments = ArrayList<Segment>()
    /**
     * Id of the open span. A fresh id is drawn whenever a span starts, which lets addWaypoint tell
     * the open span from a closed one.
     */
    private var segmentId = UUID.randomUUID().toString()
    /**
     * Index in locations where the open span begins. With 120 locations and segmentStart 100, the
     * open span has 20 points.
     */
    private var segmentStart = 0
    private var locations: List<Location> = emptyList()
    private var data: DataCollectorBundle? = null
    /**
     * Time of the last repository write, checked against SAVE_INTERVAL_MILLIS.
     */
    private var lastSave = 0L

    init {
        routeCourseManager.registerListener(this)
    }

    fun getTrackingResults(id: String? = null, autoUpdate: Boolean = false): LiveData<TrackingResults?> {
        // A finished track asked for by id is loaded from the repository.
        if (id != null && id != track?.id) {
            // Only the LiveData gets the loaded track; the track field and the recording state
            // stay as they are.
            repository.load(id).async { loaded -> results.postValue(TrackingResults(loaded, template)) }
        } else if (autoUpdate && track == null && template != null && state == RecorderState.STOPPED) {
            // With autoUpdate set, a route loaded, no track and the recorder stopped, the route
            // manager is started.
            routeCourseManager.start()
        }
        return results
    }

    fun getTrackingStatus(): LiveData<TrackEvent?> = events

    /** Loading state of the route to follow. */
    fun getTrackingUpdates(): LiveData<SnippetViewModel.LoadState> = loading

    /** The segment being recorded. */
    fun getSegment(): Segment = buildSegment()

    /**
     * Falls back to the id kept in settings, which outlives this object, e.g. after a restart
     * before startTrack runs.
     */
    fun getActiveTrackId(): String? = track?.id ?: settings.getActiveTrackId()

    /** Removes the waypoint segment with this id, or the whole track when it is the track's id. */
    fun deleteTrack(id: String) {
        // Without a track, no id can match, so nothing is removed.
        val current = track ?: return
        if (id == current.id) {
            routeCourseManager.stop()
            // The delete runs without a callback, while clear resets the state right away.
            repository.delete(current).async(null)
            clear()
            return
        }
        val index = segments.indexOfFirst { it.id == id }
        if (index >= 0) {
            // The segment stays in the path. Only its meta is replaced with a bare RECORDED one,
            // which drops its title, icon and point, so updateTrack no longer makes a waypoint of
            // it.
            segments[index] = segments[index].newBuilder().meta(Segment.Meta.builder().inputType(InputType.RECORDED).build()).build()
            updateTrack(true)
        }
    }

    /**
     * Returns false and stores nothing when there is no track.
     */
    fun addImage(image: Image): Boolean {
        val current = track ?: return false
        track = current.newBuilder().addImage(image).build()
        updateTrack(true)
        return true
    }

    /** Ends the segment with this id at a waypoint; the segment being recorded ends here and a new one starts. */
    fun addWaypoint(id: String, title: String, icon: WaypointIcon, comment: String?) {
        if (track == null) return
        // Closing first moves the open span into segments under its current id, so the lookup
        // below finds it. If the span had fewer than two points it is dropped, the lookup fails
        // and no waypoint is set.
        if (id == segmentId) closeSegment()
        val index = segments.indexOfFirst { it.id == id }
        if (index < 0) return
        val segment = segments[index]
        // The waypoint sits at the segment's last coordinate, or is null for an empty line.
        segments[index] = segment.newBuilder().meta(segment.meta.newBuilder().title(title)
            .waypointIcon(icon.name).waypointDescription(comment).point(segment.main.joinedCoordinates().lastOrNull()).build()).build()
        updateTrack(true)
    }

    /**
     * Loads the route with this id and lets the recorder follow it: NAVIGATION loads the route's
     * crossings from the navigation server, TEMPLATE only its line.
     */
    fun startTemplate(templateMode: RecorderMode, templateId: String, shareToken: String?, deleteTemplate: Boolean) {
        mode = templateMode
        settings.recorderMode = templateMode
        // Stays BUSY until setTemplate posts IDLE or ERROR.
        loading.value = SnippetViewModel.LoadState.BUSY
        val oax = OAX(application)
        // A route of the user's own (a plan the planner has just saved) may not be on the server yet: its line comes from the user's tours.
        RepositoryManager.instance(application).tours.load(templateId).async { own ->
            if (templateMode == RecorderMode.NAVIGATION) {
                // The query is built with no options set.
                val query = NavigationQuery.builder().build()
                (if (own != null) oax.navigation().loadNavigationGeoJson(own.geoJson, query) else oax.navigation().loadNavigationGeoJson(templateId, query)).async { setTemplate(it) }
            } else if (own != null) {
                setTemplate(GeoJsonUtils.normalize(own.geoJson))
            } else {
                oax.contents().loadOoi(templateId).async { ooi ->
                    val geoJson: GeoJson? = (ooi as? Tour)?.geoJson ?: (ooi as? Track)?.geoJson
                    setTemplate(geoJson?.let { GeoJsonUtils.normalize(it) })
                }
            }
        }
        // This loads from the tracks repository, so only a track with this id is deleted. It runs
        // alongside the route load, not after it.
        if (deleteTemplate) repository.load(templateId).async { it?.let { t -> repository.delete(t).async(null) } }
    }

    private fun setTemplate(collection: GeoJsonFeatureCollection?) {
        // A null collection, or one without features, counts as a failed load, and the previous
        // template is kept.
        if (collection == null || collection.features.isNullOrEmpty()) {
            loading.postValue(SnippetViewModel.LoadState.ERROR)
            return
        }
        template = collection
        routeCourseManager.routeMatcher = RouteMatcher(collection)
        // postValue is used because setTemplate is called from async callbacks.
        loading.postValue(SnippetViewModel.LoadState.IDLE)
        results.postValue(TrackingResults(track, collection))
    }

    /** Stops following the route. */
    fun clearCoordinator() {
        template = null
        mode = RecorderMode.NONE
        // Settings keep NONE while a track exists and null otherwise, matching what clear and
        // createTrack store.
        settings.recorderMode = if (track != null) RecorderMode.NONE else null
        routeCourseManager.routeMatcher = null
        results.value = TrackingResults(track, null)
    }

    /** Forgets the finished track and any pending event. */
    fun reset() {
        events.value = null
        // A running or paused recording is kept.
        if (state == RecorderState.STOPPED) clear()
    }

    fun release() {
        routeCourseManager.unregisterListener(this)
    }

    /**
     * Continues the stored track with this id after the app was ended while recording: its
     * points and figures go back to the recorder, which starts again.
     */
    fun startTrack(trackId: String, resume: Boolean): Boolean {
        // sync blocks the calling thread until the repository answers. An unknown id returns false
        // with nothing changed.
        val stored = repository.load(trackId).sync() ?: return false
        track = stored
        segments.clear()
        stored.path?.segments?.let { segments.addAll(it) }
        // Every stored coordinate becomes a Location carrying its timestamp; a coordinate without
        // a timestamp gets time 0.
        val points = segments.flatMap { s ->
            val times = s.main.joinedTimestamps()
            s.main.joinedCoordinates().mapIndexed { i, c -> c.asLocation().also { l -> l.time = times.getOrElse(i) { 0L } } }
        }
        settings.setActiveTrackId(stored.id)
        val bundle = DataCollectorBundle().apply {
            stored.metrics?.let { m ->
                totalDistance = (m.length ?: 0).toDouble()
                totalAscent = (m.elevation?.ascent ?: 0).toDouble()
                totalDescent = (m.elevation?.descent ?: 0).toDouble()
                // Duration.moving is in minutes, so 12.5 minutes gives 750000 ms.
                movedMilliseconds = ((m.duration?.moving ?: 0.0) * 60000).toLong()
            }
        }
        locations = points
        // Setting segmentStart to the end leaves the open span empty, so restored points never
        // enter a new segment a second time.
        segmentStart = points.size
        segmentId = UUID.randomUUID().toString()
        // resume decides whether the recorder comes back running or paused.
        routeCourseManager.recoverState(bundle, points, points, if (resume) RecorderState.STARTED else RecorderState.PAUSED)
        return true
    }

    override fun onStateChanged(previous: RecorderState, current: RecorderState) {
        state = current
        when (current) {
            RecorderState.STARTED -> {
                // After a pause the existing track is kept; only the first start creates one.
                if (track == null) createTrack()
                // The new span begins after every point seen so far, so points that arrived during
                // a pause never enter a segment.
                segmentStart = locations.size
                segmentId = UUID.randomUUID().toString()
            }
            RecorderState.PAUSED -> {
                // Closes the open span and saves the track at once.
                closeSegment()
                updateTrack(true)
            }
            RecorderState.STOPPED -> finish()
        }
    }

    override fun onLocationsUpdated(locations: List<Location>) {
        // Once stopped, late updates are ignored, so a cleared recorder stays empty.
        if (state == RecorderState.STOPPED) return
        this.locations = locations.toList()
        // While paused, locations are only stored. While started, the track is rebuilt on every
        // update and written when more than 30 s have passed since the last write, e.g. 31 s after
        // a save.
        if (state == RecorderState.STARTED) updateTrack(System.currentTimeMillis() - lastSave > SAVE_INTERVAL_MILLIS)
    }

    override fun onDataUpdated(data: DataCollectorBundle) {
        this.data = data
    }

    override fun onTrackingThresholdCrossed(lowSpeed: Boolean) {}

    override fun onGPSSignalStateChanged(isGPSSignalLost: Boolean, gpsProviderEnabled: Boolean) {}

    private fun createTrack() {
        val title = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date())
        val times = Times.builder().startTime(TimestampUtils.iso8601Timestamp()).timezone(TimeZone.getDefault().id).build()
        // createBlocking waits for the repository. If it returns null, no track is set, and later
        // calls to updateTrack do nothing.
        val created = repository.createBlocking(repository.newItem(null).newBuilder().title(title).times(times).build()) ?: return
        track = created
        segments.clear()
        settings.setActiveTrackId(created.id)
        settings.recorderMode = mode
        settings.activeTrackSaveTimestamp = System.currentTimeMillis()
        results.value = TrackingResults(created, template)
    }

    private fun finish() {
        val finished = track ?: return
        // A track whose times are null keeps null times.
        track = finished.newBuilder().times(finished.times?.newBuilder()?.endTime(TimestampUtils.iso8601Timestamp())?.build()).build()
        closeSegment()
        updateTrack(true)
        // Sync is requested after the final blocking write.
        RepositoryManager.instance(application).requestSync(Repository.Type.TRACKS)
        // The event uses the id held in finished, since clear then sets track to null.
        events.value = TrackEvent(TrackEvent.Type.EDIT_TRACK, finished.id)
        clear()
    }

    private fun clear() {
        track = null
        template = null
        mode = RecorderMode.NONE
        segments.clear()
        locations = emptyList()
        segmentStart = 0
        settings.setActiveTrackId(null)
        settings.recorderMode = null
        results.value = TrackingResults(null, null)
    }

    /** Moves the recorded span into the finished segments; a span of fewer than two points is dropped. */
    private fun closeSegment() {
        // A span of fewer than two points is not added as a segment, but moving segmentStart still
        // skips its points.
        if (locations.size - segmentStart >= 2) segments.add(buildSegment())
        segmentStart = locations.size
        segmentId = UUID.randomUUID().toString()
    }

    private fun buildSegment(): Segment {
        // drop returns an empty list when segmentStart is at or past the end.
        val points = locations.drop(segmentStart)
        val times = JsonNodeFactory.instance.arrayNode()
        val heartRates = JsonNodeFactory.instance.arrayNode()
        points.forEach {
            times.add(it.time)
            // Every point gets a heart-rate entry, 0.0 when absent, so the array has one entry per
            // coordinate.
            heartRates.add(it.extras?.getDouble("heartrate", 0.0) ?: 0.0)
        }
        val properties = JsonNodeFactory.instance.objectNode()
        properties.set<com.fasterxml.jackson.databind.JsonNode>(Segment.FEATURE_PROPERTY_KEY_TIMES, times)
        // The heart-rate array is stored only when at least one point carries a heartrate extra.
        if (points.any { it.extras?.containsKey("heartrate") == true }) {
            properties.set<com.fasterxml.jackson.databind.JsonNode>(Segment.FEATURE_PROPERTY_KEY_HEART_RATE, heartRates)
        }
        val line = LineString.builder().coordinates(points.map {
            // Altitude is written only for points that have it, so one line can mix coordinates
            // with and without altitude.
            if (it.hasAltitude()) ApiLocation(it.latitude, it.longitude, it.altitude) else ApiLocation(it.latitude, it.longitude)
        }).build()
        val feature = GeoJsonFeature.builder().geometry(line).properties(properties).build()
        return Segment.builder().id(segmentId).from(GeoJsonFeatureCollection.builder().features(listOf(feature)).build())
            .meta(Segment.Meta.builder().inputType(InputType.RECORDED).build()).build()
    }

    /** Puts the segments, their first point, waypoints and figures into the track, and saves it when [save] is set. */
    private fun updateTrack(save: Boolean) {
        val current = track ?: return
        val all = ArrayList(segments)
        // The open span is included only while recording. It carries segmentId, the id that
        // addWaypoint matches.
        if (state == RecorderState.STARTED && locations.size - segmentStart >= 2) all.add(buildSegment())
        val waypoints = all.mapNotNull { s ->
            val meta = s.meta
            // Only segments with a waypoint icon become waypoints.
            val name = meta.waypointIcon ?: return@mapNotNull null
            Waypoint.builder().title(meta.title).description(meta.waypointDescription)
                .icon(WaypointIcon.builder().name(name).build()).point(meta.point).build()
        }
        val bundle = data
        // The track's point is the first segment's point, or the previous point when there are no
        // segments.
        val builder = current.newBuilder().path(TourPath.builder().segments(all).build()).waypoints(waypoints).point(all.firstOrNull()?.point ?: current.point)
        if (bundle != null) {
            // Figures are rounded to whole numbers, and milliseconds become minutes, e.g. 90000 ms
            // gives 1.5.
            builder.metrics(Metrics.builder().length(bundle.totalDistance.roundToInt())
                .elevation(Elevation.builder().ascent(bundle.totalAscent.roundToInt()).descent(bundle.totalDescent.roundToInt())
                    .minAltitude(bundle.minAltitude.roundToInt()).maxAltitude(bundle.maxAltitude.roundToInt()).build())
                .duration(Duration.builder().moving(bundle.movedMilliseconds / 60000.0).minimal(bundle.trackedMilliseconds / 60000.0).build())
                .build())
        }
        val updated = builder.build()
        track = updated
        results.value = TrackingResults(updated, template)
        // When save is false, only the in-memory track and the LiveData change.
        if (save) {
            lastSave = System.currentTimeMillis()
            settings.activeTrackSaveTimestamp = lastSave
            // updateBlocking runs on the caller's thread.
            repository.updateBlocking(updated)
        }
    }

    companion object {
        /**
         * Minimum gap between repository writes while recording.
         */
        private const val SAVE_INTERVAL_MILLIS = 30_000L
    }
}
