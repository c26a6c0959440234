package app.route.segment

import android.app.Application
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.extensions.pathMetrics
import app.livedata.CategoryTreeType
import app.livedata.SingleLiveEvent
import app.log.SnippetFactory
import com.zendelix.navigation.matching.RouteMatching
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.routing.RoutingQuery
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.ToursRepository
import com.zendelix.sdk.modules.RoutingModule
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.IdObject
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.LineString
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.geojson.edit.TourPath
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.routing.RoutingError
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import mapdata.MapDataViewModel

/**
 * The route planner's plan: a list of segments, each ending at one planned point (the first one
 * is the start point only). Segments between two points are routed through the routing module, or
 * drawn straight when routing is off for them. Every change can be undone and redone.
 */
class TourPlannerViewModel(application: Application) : MapDataViewModel(application) {

    enum class ActionKind {
        AS_START_SEGMENT, AS_NEXT_SEGMENT, DELETE_SEGMENT, SPLIT_SEGMENT, INSERT_SEGMENT_POINT,
        DELETE_SEGMENT_POINT, CREATE_WAYPOINT, EDIT_WAYPOINT, DELETE_WAYPOINT
    }

    enum class PlanAction { EDIT_TOUR, NAVIGATION, NAVIGATION_DISCARD, USE_AS_TEMPLATE, USE_AS_TEMPLATE_DISCARD, CLOSE }

    enum class PlanEvent {
        ROUTING_ERROR_UNREACHABLE, ROUTING_ERROR_OUT_OF_NETWORK, ROUTING_ERROR_NO_NETWORK, ROUTING_ERROR_UNKNOWN,
        GPX_IMPORT_STARTED, GPX_IMPORT_FINISHED, GPX_IMPORT_ERROR_NOT_LOGGED_IN, GPX_IMPORT_ERROR_INVALID_FILE,
        GPX_IMPORT_ERROR_NO_NETWORK, GPX_IMPORT_ERROR_UNKNOWN
    }

    private val oax = OAX(application)
    private val tour = MutableLiveData<Tour?>()
    private val planActions = SingleLiveEvent<PlanAction>()
    private val planEvents = SingleLiveEvent<PlanEvent>()
    private val selectedCategory = MutableLiveData<CategoryTree?>()
    private var categoryTree: CategoryTreeType? = null
    private var baseTour: Tour? = null
    private var editedId: String? = null
    private var loaded = false
    private var segments: List<Segment> = emptyList()
    private var savedSegments: List<Segment> = emptyList()
    private val undoStack = ArrayDeque<List<Segment>>()
    private val redoStack = ArrayDeque<List<Segment>>()
    private var routingEnabled = true
    private var pendingRoutes = 0

    private val tours get() = RepositoryManager.instance(getApplication<Application>()).tours

    override fun onCleared() {
        super.onCleared()
        categoryTree?.unregister()
    }

    /** Loads the tour to edit, or a template tour's path into a new plan, or starts a new plan. */
    @JvmOverloads
    fun loadTour(ooiId: String?, templateId: String? = null, shareToken: String? = null): LiveData<Tour?> {
        if (loaded) return tour
        loaded = true
        editedId = ooiId
        when {
            ooiId != null -> tours.load(ooiId)?.async { applyLoaded(it, false) } ?: applyLoaded(null, false)
            templateId != null -> (if (shareToken != null) oax.community().share().load(templateId, OoiType.TOUR, shareToken, null)
            else oax.contents().loadOoi(templateId, OoiType.TOUR, null)).async { applyLoaded(it as? Tour, true) }
            else -> applyLoaded(null, false)
        }
        return tour
    }

    private fun applyLoaded(loadedTour: Tour?, asTemplate: Boolean) {
        baseTour = if (asTemplate || loadedTour == null) newPlan() else loadedTour
        segments = loadedTour?.path?.segments.orEmpty().map { if (asTemplate) it.newBuilder().id(newId()).build() else it }
        savedSegments = if (asTemplate) emptyList() else segments
        selectedCategory.value = loadedTour?.category as? CategoryTree
        publish()
        loadedTour?.path?.bbox?.let { cameraTargetData.value = CameraTarget(it, null) }
    }

    fun categoryTree(): LiveData<CategoryTree> = categoryTree
        ?: CategoryTreeType(getApplication(), CategoryTreeType.CategoryTreeTypeValues.ROUTING_TOUR_TREE).also {
            it.register()
            categoryTree = it
        }

    fun selectedCategory(): LiveData<CategoryTree?> = selectedCategory

    fun setCategory(category: CategoryTree?) {
        selectedCategory.value = category
        // Every segment is routed again with the new category's profile.
        edit { list -> list.map { it.newBuilder().routes(null).build() } }
    }

    fun planActions(): LiveData<PlanAction> = planActions

    fun planEvents(): LiveData<PlanEvent> = planEvents

    fun isRoutingEnabled(): Boolean = routingEnabled

    fun toggleRoutingEngine() {
        routingEnabled = !routingEnabled
    }

    fun hasUnsavedChanges(): Boolean =
        segments.size != savedSegments.size || segments.indices.any { segments[it] !== savedSegments[it] }

    fun canBeSaved(): Boolean = segments.size > 1 && pendingRoutes == 0

    fun canUndo(): Boolean = undoStack.isNotEmpty()

    fun canRedo(): Boolean = redoStack.isNotEmpty()

    fun undo() {
        val previous = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(segments)
        segments = previous
        publish()
    }

    fun redo() {
        val next = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(segments)
        segments = next
        publish()
    }

    fun clearSelection() = Unit

    /** Every planned point, whose index the planner's marker letters follow. */
    fun waypointSnippets(): List<OoiSnippet> = collectOoiSnippets()

    fun collectOoiSnippets(): List<OoiSnippet> = segments.mapIndexedNotNull { index, segment ->
        SnippetFactory.fromSegment(getApplication(), index, segment)
    }

    /** What a tap on [snippet] offers: segment points and waypoints get their edits, others become points. */
    fun snippetActions(snippet: OoiSnippet): List<ActionKind> {
        val type = (snippet as? OtherSnippet)?.data?.type
        return when {
            type == OtherSnippetData.Type.SEGMENT_POINT -> listOf(ActionKind.SPLIT_SEGMENT, ActionKind.DELETE_SEGMENT_POINT)
            type == OtherSnippetData.Type.SEGMENT -> {
                val segment = segments.firstOrNull { it.id == snippet.id }
                listOf(ActionKind.DELETE_SEGMENT) + if (segment?.meta?.waypointIcon != null || segment?.meta?.title != null)
                    listOf(ActionKind.EDIT_WAYPOINT, ActionKind.DELETE_WAYPOINT) else listOf(ActionKind.CREATE_WAYPOINT)
            }
            segments.isEmpty() -> listOf(ActionKind.AS_START_SEGMENT)
            else -> listOf(ActionKind.AS_START_SEGMENT, ActionKind.AS_NEXT_SEGMENT)
        }
    }

    /** Adds a point at the end of the plan, or as its new start. */
    @JvmOverloads
    fun addPoint(point: ApiLocation?, snippet: OoiSnippet? = null, address: Address? = null, asStart: Boolean = false) {
        point ?: return
        val meta = Segment.Meta.builder().point(point).address(address).ooi(snippet as? IdObject)
            .title(snippet?.title).inputType(if (routingEnabled) InputType.ROUTING else InputType.MANUAL).build()
        val added = Segment.builder().meta(meta).build()
        edit { if (asStart) listOf(added) + it else it + added }
    }

    fun addCoordinateSuggestion(suggestion: CoordinateSuggestion) = addPoint(suggestion.point)

    fun addLocationSuggestion(suggestion: LocationSuggestion) = addPoint(suggestion.point)

    fun addOoiSuggestion(suggestion: OoiSuggestion) = addPoint(suggestion.point)

    fun showCoordinateSuggestion(suggestion: CoordinateSuggestion) = showLocation(suggestion.point)

    fun showLocationSuggestion(suggestion: LocationSuggestion) = showLocation(suggestion.point)

    fun showOoiSuggestion(suggestion: OoiSuggestion) {
        cameraTargetData.value = CameraTarget(suggestion.bbox, suggestion.point)
    }

    fun showLocation(location: ApiLocation?, poiSnippet: OoiSnippet? = null) {
        location?.let { cameraTargetData.value = CameraTarget(null, it) }
    }

    fun deleteSegment(segmentId: String) = edit { list -> list.filter { it.id != segmentId } }

    fun removeSegment(segmentId: String) = deleteSegment(segmentId)

    fun moveSegment(from: Int, to: Int) = edit { list ->
        if (from !in list.indices || to !in list.indices) list else list.toMutableList().apply { add(to, removeAt(from)) }
    }

    /** The point of segment [segmentId] nearest to [point], with the segment's end points around it. */
    fun findSegmentPoint(segmentId: String, point: ApiLocation, tolerance: Double): SegmentSplitter? {
        val index = segments.indexOfFirst { it.id == segmentId }
        if (index <= 0) return null
        val segment = segments[index]
        val line = segment.main?.joinedCoordinates().orEmpty()
        val plumb = RouteMatching.calculatePlumb(line, point) ?: return null
        val routing = selectedCategory.value?.routing ?: RoutingModule.DEFAULT_ROUTING
        return SegmentSplitter(tolerance, segment, routing.speed?.default ?: 0.0, plumb, line[plumb.index],
            line.getOrElse(plumb.index + 1) { line[plumb.index] }, selectedCategory.value)
    }

    /** Splits segment [segmentId] at [point]: the point becomes a planned point of its own. */
    fun splitSegment(segmentId: String, point: ApiLocation, tolerance: Double) {
        val index = segments.indexOfFirst { it.id == segmentId }
        if (index <= 0) return
        val routed = segments[index].meta?.inputType != InputType.MANUAL
        val added = Segment.builder().meta(Segment.Meta.builder().point(point)
            .inputType(if (routed) InputType.ROUTING else InputType.MANUAL).build()).build()
        edit { it.toMutableList().apply { add(index, added) } }
    }

    /** Moves the planned point of segment [segmentId] lying at [from] (within [tolerance]) to [to]; elsewhere it splits. */
    fun updateSegmentPoint(segmentId: String, from: ApiLocation, to: ApiLocation, tolerance: Double) {
        val index = indexOfPointNear(segmentId, from, tolerance)
        if (index < 0) {
            splitSegment(segmentId, to, tolerance)
            return
        }
        edit { list -> list.toMutableList().apply { this[index] = withPoint(this[index], to) } }
    }

    fun deleteSegmentPoint(segmentId: String, point: ApiLocation, tolerance: Double) {
        val index = indexOfPointNear(segmentId, point, tolerance)
        if (index >= 0) edit { it.toMutableList().apply { removeAt(index) } }
    }

    fun toggleSegmentRouting(segmentId: String, point: ApiLocation, tolerance: Double) {
        edit { list ->
            list.map {
                if (it.id != segmentId) it else it.newBuilder().meta(metaBuilder(it)
                    .inputType(if (it.meta?.inputType == InputType.MANUAL) InputType.ROUTING else InputType.MANUAL).build()).routes(null).build()
            }
        }
    }

    fun moveWaypoint(segmentId: String, to: ApiLocation) = edit { list -> list.map { if (it.id == segmentId) withPoint(it, to) else it } }

    fun updateWaypoint(segmentId: String, title: String?, icon: WaypointIcon?, description: String?) = edit { list ->
        list.map {
            if (it.id != segmentId) it else it.newBuilder().meta(metaBuilder(it).title(title).waypointIcon(icon?.name)
                .waypointDescription(description).build()).build()
        }
    }

    fun deleteWaypoint(segmentId: String) = updateWaypoint(segmentId, null, null, null)

    fun reverse() = edit { list -> list.reversed().map { it.newBuilder().routes(null).build() } }

    /** Same way back: the plan's points once more from its end back to its start, each leg planned as the leg out. */
    fun reverseAndRecalc() = edit { list ->
        list + (list.size - 2 downTo 0).map { i ->
            Segment.builder().meta(Segment.Meta.builder().point(list[i].point).inputType(list[i + 1].meta?.inputType).build()).build()
        }
    }

    /** The list's Reverse: the plan runs from its end to its start. */
    fun resetRoutes() = reverse()

    /** The list's Reset route: the planned points go, and Undo brings them back; a tour opened for editing keeps its own data, else a new plan begins. */
    fun clearPathKeepMeta() {
        if (editedId == null) baseTour = newPlan()
        edit { emptyList() }
    }

    /** Closes the loop: the start point is planned once more at the end. */
    fun resetToLastPoint() = edit { list ->
        list.firstOrNull()?.point?.let { start -> list + Segment.builder().meta(Segment.Meta.builder().point(start)
            .inputType(if (routingEnabled) InputType.ROUTING else InputType.MANUAL).build()).build() } ?: list
    }

    /** Starts a new plan. */
    fun reset() {
        undoStack.clear()
        redoStack.clear()
        baseTour = newPlan()
        segments = emptyList()
        savedSegments = emptyList()
        publish()
    }

    /** Starts a new plan: the callers leave the planner themselves, or stay with the new plan. */
    fun discardPlan() = reset()

    fun importGpx(uri: Uri) {
        planEvents.value = PlanEvent.GPX_IMPORT_STARTED
        tours.importGPXTrack(uri, false).async { result ->
            val imported = result?.data
            when {
                imported != null -> {
                    planEvents.value = PlanEvent.GPX_IMPORT_FINISHED
                    edit { imported.path?.segments.orEmpty() }
                    imported.path?.bbox?.let { cameraTargetData.value = CameraTarget(it, null) }
                }
                result?.error == ToursRepository.GPXImport.Error.NOT_LOGGED_IN -> planEvents.value = PlanEvent.GPX_IMPORT_ERROR_NOT_LOGGED_IN
                result?.error == ToursRepository.GPXImport.Error.INVALID_FILE -> planEvents.value = PlanEvent.GPX_IMPORT_ERROR_INVALID_FILE
                result?.error == ToursRepository.GPXImport.Error.NETWORK_ERROR -> planEvents.value = PlanEvent.GPX_IMPORT_ERROR_NO_NETWORK
                else -> planEvents.value = PlanEvent.GPX_IMPORT_ERROR_UNKNOWN
            }
        }
    }

    /** Stores the plan as the user's tour (a new one, or the loaded one) and opens it for editing. */
    fun save() {
        saveThen(PlanAction.EDIT_TOUR)
    }

    /** Saves the plan and starts navigating along it, or uses it as a recording template. */
    fun startTracking(discardPlan: Boolean, navigation: Boolean) {
        saveThen(when {
            navigation && discardPlan -> PlanAction.NAVIGATION_DISCARD
            navigation -> PlanAction.NAVIGATION
            discardPlan -> PlanAction.USE_AS_TEMPLATE_DISCARD
            else -> PlanAction.USE_AS_TEMPLATE
        })
    }

    /** A plan saved before is stored again over its tour as stored now (with the title given in the editor); any other plan is a new tour. */
    private fun saveThen(action: PlanAction) {
        val id = baseTour?.id
        loadingStateData.value = LoadingState.BUSY
        oax.util().block { id?.let { tours.load(it).sync() } }.async { current ->
            (if (current != null) tours.update(buildTour(current)) else tours.create(buildTour())).async { stored ->
                loadingStateData.value = LoadingState.IDLE
                if (stored == null) return@async
                baseTour = stored
                savedSegments = segments
                tour.value = stored
                tours.let { RepositoryManager.instance(getApplication<Application>()).requestSync(it.type) }
                planActions.value = action
            }
        }
    }

    /** A new tour, labelled as a plan. */
    private fun newPlan(): Tour = tours.newItem(null).newBuilder().labels(setOf(Label.PLAN)).build()

    private fun buildTour(base: Tour = baseTour ?: newPlan()): Tour {
        val path = TourPath.builder().segments(segments).build()
        return base.newBuilder().path(path).metrics(path.pathMetrics()).point(segments.firstOrNull()?.point ?: base.point)
            .apply { selectedCategory.value?.let { category(it) } }.build()
    }

    private fun indexOfPointNear(segmentId: String, location: ApiLocation, tolerance: Double): Int {
        val index = segments.indexOfFirst { it.id == segmentId }
        if (index < 0) return -1
        return listOf(index, index - 1).firstOrNull { it >= 0 && (segments[it].point?.distanceTo(location) ?: Double.MAX_VALUE) <= tolerance } ?: -1
    }

    private fun metaBuilder(segment: Segment) = segment.meta?.let { Segment.Meta.Builder(it) } ?: Segment.Meta.builder()

    private fun withPoint(segment: Segment, point: ApiLocation) =
        segment.newBuilder().meta(metaBuilder(segment).point(point).build()).routes(null).build()

    /** Applies a change of the plan: the old plan goes on the undo stack, stale routes are computed again. */
    private fun edit(change: (List<Segment>) -> List<Segment>) {
        val changed = change(segments)
        // An edited segment keeps its id, and IdObject.equals compares ids only: a change is told by the objects.
        if (changed.size == segments.size && changed.indices.all { changed[it] === segments[it] }) return
        undoStack.addLast(segments)
        redoStack.clear()
        segments = changed.mapIndexed { index, segment -> if (index == 0) startOf(segment) else segment }
        segments.forEachIndexed { index, segment -> if (index > 0 && !connects(segments[index - 1], segment)) route(index) }
        publish()
    }

    private fun startOf(segment: Segment): Segment = segment.point?.let { point ->
        if (segment.routes.isNullOrEmpty() || segment.main?.joinedCoordinates()?.size != 1)
            segment.newBuilder().from(line(listOf(point))).build() else segment
    } ?: segment

    /** Whether [segment]'s geometry runs from the previous point to its own point. */
    private fun connects(previous: Segment, segment: Segment): Boolean {
        val line = segment.main?.joinedCoordinates().orEmpty()
        return line.size > 1 && line.first() == previous.point && line.last() == segment.point
    }

    private fun line(points: List<ApiLocation>) = LineString.builder().coordinates(points).build()

    /** Draws segment [index] straight at once; a routed one is replaced by the route when it arrives. */
    private fun route(index: Int) {
        val from = segments[index - 1].point ?: return
        val segment = segments[index]
        val to = segment.point ?: return
        segments = segments.toMutableList().apply { this[index] = segment.newBuilder().from(line(listOf(from, to))).build() }
        if (!routingEnabled || segment.meta?.inputType == InputType.MANUAL) return
        if (!ConnectivityUtils.isNetworkAvailable(getApplication())) {
            planEvents.value = PlanEvent.ROUTING_ERROR_NO_NETWORK
            return
        }
        val routing = selectedCategory.value?.routing ?: RoutingModule.DEFAULT_ROUTING
        val query = RoutingQuery.builder().from(from).to(to).profile(routing.routingProfile ?: routing.categoryName).build()
        pendingRoutes++
        loadingStateData.value = LoadingState.BUSY
        oax.routing().loadRoutes(CollectionUtils.wrap(RoutingModule.RoutingSource.OAC), query).async { answer ->
            if (--pendingRoutes == 0) loadingStateData.value = LoadingState.IDLE
            val routes = answer?.routes
            val at = segments.indexOfFirst { it.id == segment.id }
            if (routes.isNullOrEmpty()) {
                planEvents.value = when (answer?.errors?.firstOrNull()?.error) {
                    RoutingError.ApiRoutingError.UNREACHABLE -> PlanEvent.ROUTING_ERROR_UNREACHABLE
                    RoutingError.ApiRoutingError.OUT_OF_NETWORK -> PlanEvent.ROUTING_ERROR_OUT_OF_NETWORK
                    RoutingError.ApiRoutingError.NO_INTERNET_CONNECTION_AVAILABLE -> PlanEvent.ROUTING_ERROR_NO_NETWORK
                    else -> PlanEvent.ROUTING_ERROR_UNKNOWN
                }
            } else if (at > 0 && segments[at - 1].point == from && segments[at].point == to) {
                segments = segments.toMutableList().apply { this[at] = this[at].newBuilder().from(routes).build() }
                publish()
            }
        }
    }

    private fun publish() {
        val base = baseTour ?: return
        val path = TourPath.builder().segments(segments).build()
        tour.value = base.newBuilder().path(path).metrics(path.pathMetrics()).build()
    }

    private fun newId() = Segment.builder().build().id

    companion object {
        /** The map label of the planned point at [index]: A to Z, then AA, AB, ... */
        @JvmStatic
        fun letterFor(index: Int): String =
            if (index < 26) ('A' + index).toString() else letterFor(index / 26 - 1) + ('A' + index % 26)
    }
}
