package com.zendelix.showcase.modules

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import ui.categories.CategoryPickerFragment
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.RoutingEngine
import com.zendelix.sdk.objects.geojson.edit.Segment
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.project.map.BaseMapOverlay
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.parcelable.ooi.ApiLocationWrapper
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.MapSnippetFragment
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.RecorderTemplates
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import app.account.AccountUtils
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.util.DimensionUtils
import app.format2.FormatterFactory
import app.menu.OoiNavigation
import app.action.KnowledgePageFragment
import app.menu.MenuType
import app.view.inflate.LayoutHolder
import app.location.LocationHelper
import mapdata.MapDataViewModel
import app.geo.bounds.MapFeatures
import app.paywall.PaywallCarouselDialogFragment
import app.navigation2.NavigationFeature
import app.tracking.TrackRecorder
import app.livedata.CategoryTreeType
import app.livedata.MapContentViewModel
import app.geo.bounds.MapFeature
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.MapModuleFragment
import app.search.SearchFragment
import app.search.SuggestFragment
import androidx.fragment.app.FragmentManager
import app.route.segment.WayPointsFragment
import app.route.segment.SegmentUtils
import app.route.segment.TourPlannerViewModel
import app.util.BackStackListener
import app.log.SnippetFactory
import app.log.VibrationHelper
import app.extensions.ViewUtils
import app.extensions.FragmentUtils
import app.util.LiveDataUtils
import app.extensions.toApiLocation
import app.edit.EditWaypointSheet

/**
 * Module to create a new tour.
 */
class TourPlannerModuleFragment : MapNavigationFragment(),
    CategoryPickerFragment.SelectionListener,
    EditWaypointSheet.Listener,
    Observer<Tour?>,
    SearchFragment.SearchListener,
    SuggestFragment.SuggestFragmentListener,
    SuggestionSearchFragment.RegionPickerListener,
    ToolsCardView.ActionListener,
    WayPointsFragment.WayPointListener {

    /**
     * Assigned in onCreate. onCreateView reads it for the routing icon, so onCreate must run
     * first. With an activity owner, the plan outlives this fragment and is shared with other
     * instances that use the same owner.
     */
    lateinit var viewModel: TourPlannerViewModel
    /**
     * Created in onCreate and used only when binding the elevation profile in onChanged.
     */
    private lateinit var formatter: FormatterFactory

    /**
     * Stays null until onCreateView. Before that, the safe calls in onActionSelected and
     * onButtonClick do nothing: no beeline hint is shown and no "don't show again" choice is
     * stored.
     */
    private var dialogSettings: DialogSettings? = null

    /**
     * On a fresh view this holds a new instance added by onCreateView; after recreation it is
     * looked up again by WAY_POINTS_FRAGMENT_TAG. Its userVisibleHint tells whether the list tab
     * is showing.
     */
    private var segmentsFragment: WayPointsFragment? = null
    private var searchFragment: SearchFragment? = null
    /**
     * Added hidden in onCreateView. SearchFragment OPEN and CLOSE events show and hide it through
     * back stack entries named SUGGEST_FRAGMENT_TAG, so Back also hides it.
     */
    private var suggestFragment: SuggestFragment? = null

    private var toolbar: Toolbar? = null

    /**
     * Starts at alpha 0 and is faded and moved by createMapConfig. It is also the view handed to
     * FabNavItem, which switches between the map and list tabs.
     */
    private var fabMapListSwitch: FloatingActionButton? = null

    /**
     * Wraps the way-point list container. Hidden means the map tab and expanded means the list
     * tab; a user-driven hide switches back to the map tab through the sheet callback.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<FrameLayout>? = null

    private var elevationProfileView: OoiElevationProfileView? = null
    /**
     * Internal so that ElevationProfileMarkerListener can fade it. Its action ids are
     * TourPlannerAction names.
     */
    internal var toolsCardView: ToolsCardView? = null

    /**
     * The bar holds two exclusive parts: the help text while the tour has no length, and the
     * save/start buttons once it does. onChanged swaps them.
     */
    private var actionLayout: View? = null
    private var actionLayoutHelpContainer: View? = null
    private var actionLayoutButtonContainer: View? = null
    private var actionLayoutHelpText: TextView? = null
    private var saveButton: StandardButton? = null
    private var startTrackingButton: StandardButton? = null

    /**
     * The last tour received in onChanged; null until the first emission. withProAccess counts its
     * segments, and saveTour, startTracking and the plan actions need it to be set.
     */
    private var tour: Tour? = null

    /**
     * True only when this screen switched the alerts overlay on itself. It is saved across
     * configuration changes, and onSaveInstanceState switches the overlay back off when the
     * activity is not changing configuration.
     */
    private var alertsLayerAutoEnabled = false

    /**
     * Restored from saved state with true as the default, then set by onChanged. It selects the
     * cache key returned by boundingBoxCacheKey.
     */
    private var hasEmptyPlan = true

    /**
     * The names double as action ids in the tools card, so renaming a constant changes the id
     * passed to onActionSelected.
     */
    internal enum class TourPlannerAction {
        SELECT_CATEGORY, UNDO, REDO, TOGGLE_ROUTING_ENGINE;

        companion object {
            /**
             * Maps an action id back to its constant. An unknown id gives null instead of the
             * IllegalArgumentException thrown by valueOf, so onActionSelected ignores it.
             */
            fun fromName(name: String): TourPlannerAction? {
                return try {
                    valueOf(name)
                } catch (ignored: IllegalArgumentException) {
                    null
                }
            }
        }
    }

    /**
     * Hides the tools card while the elevation profile's marker is open and shows it again on
     * close. This happens only in landscape, and only when the fragment is non-null, passes
     * FragmentUtils.isSafe and split screen is off.
     */
    class ElevationProfileMarkerListener(private val fragment: TourPlannerModuleFragment?) :
        OoiElevationProfileView.MapMarkerListener(fragment) {

        override fun onClosed() {
            updateToolsCard(true)
            super.onClosed()
        }

        override fun onOpened() {
            updateToolsCard(false)
            super.onOpened()
        }

        /**
         * When fading in, the card is made VISIBLE before the animation so the fade can be seen.
         * When fading out, it becomes GONE only in onAnimationEnd, after 200 ms at alpha 0, so it
         * stops taking space and taps.
         */
        private fun updateToolsCard(visible: Boolean) {
            val fragment = fragment
            if (fragment == null || !FragmentUtils.isSafe(fragment) || fragment.isSplitScreenActive()) {
                return
            }

            if (ViewUtils.isLandscape(fragment.requireContext())) {
                if (visible) {
                    fragment.toolsCardView?.visibility = View.VISIBLE
                }

                fragment.toolsCardView?.animate()?.setDuration(200L)?.alpha(if (visible) 1.0f else 0.0f)
                    ?.setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            if (!visible) {
                                fragment.toolsCardView?.visibility = View.GONE
                            }
                        }
                    })
            }
        }
    }

    /**
     * Forwards to usesSharedViewModelOwner, so map mode and a shared, activity-owned plan are the
     * same condition.
     */
    fun isMapModeActive(): Boolean {
        return usesSharedViewModelOwner()
    }

    /**
     * Outside split screen, Back first leaves the list tab for the map tab. Otherwise a shared
     * bottom-bar planner defers to the parent with no prompt. Any other planner lets the parent
     * handle Back first, and only if nothing was handled does confirmExit get a chance to hold the
     * exit with a dialog.
     */
    override fun handleBackPress(): Boolean {
        if (!isSplitScreenActive()) {
            // If the list is visible, switch back to the map; a page over it (the point picker) closes first.
            val navItemController = navController

            // An open child page, such as the point picker, is a back stack entry, so Back pops it
            // first instead of switching tabs.
            if (navItemController?.selectedTag == NAV_ITEM_LIST && childFragmentManager.backStackEntryCount == 0) {
                navController.selectAndNotify(NAV_ITEM_MAP, true)

                return true
            }
        }

        return if (isBottomBarItem && usesSharedViewModelOwner()) {
            super.handleBackPress()
        } else {
            // The call order matters: confirmExit runs only when super did nothing. If the dialog
            // is shown, true is returned and the exit waits for onButtonClick. With no unsaved
            // changes false is returned, so the host carries on with Back.
            val handled = super.handleBackPress()

            if (handled || !confirmExit()) {
                handled
            } else {
                true
            }
        }
    }

    /**
     * A new snippet clears the view model's selection after the base class has handled the change.
     */
    override fun onSnippetChanged(fragment: MapSnippetFragment, snippet: OoiSnippet) {
        super.onSnippetChanged(fragment, snippet)

        viewModel.clearSelection()
    }

    /**
     * Only the first selected tree is used; an empty selection leaves the category unchanged.
     */
    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        val categoryTree = selectedCategories.firstOrNull()

        if (categoryTree != null) {
            viewModel.setCategory(categoryTree)
        }
    }

    /**
     * Recomputes the map configuration from the current UI state and animates the overlay views to
     * match. The builder starts from the base configuration, so insets added here stack on the
     * base class's values.
     */
    override fun createMapConfig(): SpeedDialOptions {
        val context = this.context

        val builder = super.createMapConfig().toBuilder()

        val hasVisibleSnippet = isSnippetShown
        val isFullscreenMap = isFullscreenMap()
        // The switch button hides while a snippet or a sub-module overlay, such as the category
        // picker, is on screen.
        val hideFab = hasVisibleSnippet || isOverlayShown()

        // Cancelling first keeps a running animation from fighting the new one when calls overlap.
        // A visible button moves down by builder.remainingHeight(activity); a hidden one returns
        // to 0 while fading out.
        fabMapListSwitch?.animate()?.let { animator ->
            animator.cancel()
            animator.alpha(if (hideFab) 0f else 1f)
                .translationY(if (hideFab) 0f else builder.remainingHeight(activity).toFloat())
        }
        // A hidden button takes no taps, as the tools card below.
        fabMapListSwitch?.isClickable = !hideFab
        // On the list tab the rows cover the map but for a strip whose touches open the map tab (WayPointsFragment's map dummy), so
        // the map's own buttons, which no touch there reaches, go with the list (the compass by its visibility).
        val isListShown = !isSplitScreenActive() && navController?.isSelected(NAV_ITEM_LIST) == true
        builder.setInteractive(builder.isInteractive() && !isListShown).setCompassVisibility(if (isListShown) View.INVISIBLE else View.VISIBLE)

        // The action bar's height counts only outside split screen. It is added to the bottom
        // inset only when the map is not fullscreen and no snippet is shown; for example, a base
        // inset of 48 px and a bar of 64 px give 112 px.
        val actionLayoutHeight = if (!isSplitScreenActive() && context != null) {
            context.resources?.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height) ?: 0
        } else {
            0
        }
        builder.setInsetBottom(
            if (!isFullscreenMap && !hasVisibleSnippet) builder.insetBottom + actionLayoutHeight else builder.insetBottom
        )

        // Search counts as open when the suggestion list is showing or the suggestion picker page
        // is on the child back stack.
        val hasSuggestFragment = suggestFragment?.isHidden == false ||
                (context != null && childFragmentManager.findFragmentByTag(SUGGEST_PICKER_FRAGMENT_TAG) != null)

        val toolsCardViewAlpha: Float
        val toolsCardViewTranslationY: Float
        val toolsCardViewTranslationX: Float
        // While a snippet is shown, the card fades out and returns to its untranslated position.
        if (isSnippetShown) {
            toolsCardViewAlpha = 0f
            toolsCardViewTranslationY = 0f
            toolsCardViewTranslationX = 0f
        } else {
            // The card shows only when the map is not fullscreen and no search is open.
            toolsCardViewAlpha = if (!isFullscreenMap() && !hasSuggestFragment) 1f else 0f
            // The lift is negated below, so the card rises above the bottom inset, plus the bottom
            // bar when this is a bottom-bar item. For example, a 56 px bar and a 112 px inset lift
            // it by 168 px.
            toolsCardViewTranslationY = if (isBottomBarItem && context != null) {
                DimensionUtils.bottomBarHeight(requireContext()).toFloat() + builder.insetBottom
            } else {
                builder.insetBottom.toFloat()
            }
            // The card shifts right by half the start inset.
            toolsCardViewTranslationX = builder.insetStart / 2.0f
        }

        // The card takes taps only when it is fully shown and the view model is idle. The
        // loading-state observer applies the same alpha check.
        toolsCardView?.isClickable =
            toolsCardViewAlpha == 1f && viewModel.loadingState().value == MapDataViewModel.LoadingState.IDLE

        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()?.alpha(toolsCardViewAlpha)
            ?.translationX(toolsCardViewTranslationX)
            ?.translationY(-toolsCardViewTranslationY)
            ?.start()

        // The action bar sits above the bottom bar when shown. Otherwise it slides down by its own
        // measured height, which moves it off its spot, and it fades out only for a fullscreen map
        // or a shown snippet.
        actionLayout?.let { view ->
            val translationY = if (!hasSuggestFragment && !isFullscreenMap && !hasVisibleSnippet) {
                if (isBottomBarItem && context != null) {
                    -DimensionUtils.bottomBarHeight(requireContext()).toFloat()
                } else {
                    0f
                }
            } else {
                view.measuredHeight.toFloat()
            }

            view.animate()?.cancel()
            view.animate().alpha(if (isFullscreenMap || hasVisibleSnippet) 0f else 1f).translationY(translationY)?.start()
        }

        return builder.build()
    }

    /**
     * A map tap adds a point at the tapped location. While BUSY it returns false so the tap is not
     * consumed. Otherwise it returns true even when withProAccess drops the addition because the
     * user is not logged in.
     */
    override fun onMapTapped(fragment: MapFragment, point: LatLng): Boolean {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return false
        }

        VibrationHelper.vibrateLight(requireContext())

        withProAccess { viewModel.addPoint(point.toApiLocation()) }

        return true
    }

    /**
     * Only segments whose main geometry has at least two coordinates can be tapped. The map
     * interaction may be null, in which case nothing happens.
     */
    override fun onSegmentTapped(fragment: MapFragment, segment: Segment, point: LatLng) {
        val coordinates = segment.main?.joinedCoordinates()

        if (coordinates != null && coordinates.size >= 2) {
            withMapInteraction {
                addPointToSegment(point, segment, it ?: return@withMapInteraction)
            }
        }
    }

    /**
     * The tolerance is the map scale at the point's latitude times 30 dp in pixels, so it covers
     * about 30 dp on screen at the current zoom. For example, a scale of 2.0 and 30 dp at density
     * 3 (90 px) give 180.
     */
    private fun addPointToSegment(point: LatLng, segment: Segment, interaction: MapBoxFragment.MapInteraction) {
        val tolerance = interaction.getScaleAt(point.latitude) * DimensionUtils.dpToPxFloat(requireContext(), 30.0f)

        // When no point on the segment is found within the tolerance, no snippet is shown. A match
        // opens a contextual snippet whose actions come from snippetActions.
        val segmentPoint = viewModel.findSegmentPoint(segment.id, point.toApiLocation(), tolerance)
        if (segmentPoint != null) {
            val snippet = SnippetFactory.fromSegmentPoint(requireContext(), segmentPoint)
            snippetViewModel.addContextualSnippet(snippet, false)
        }
    }

    /**
     * Only a click with a null snippet opens the place picker; clicks on existing rows do nothing
     * here.
     */
    override fun onSegmentClick(fragment: WayPointsFragment, position: Int, snippet: OoiSnippet?) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        if (snippet == null) {
            // Tours, free-text searches and regions are left out, so every pick can become a
            // single point of the plan.
            val types = Suggestion.Type.values().toMutableSet()
            types.remove(Suggestion.Type.TOUR)
            types.remove(Suggestion.Type.SEARCH)
            types.remove(Suggestion.Type.REGION)

            // The search is centred on the last segment's point. If that point is missing or
            // invalid, the centre of the visible map box is used when the map interaction provides
            // one. With no valid location, the query has no location.
            var searchLocation: ApiLocation? = tour?.path?.segments?.lastOrNull()?.meta?.point

            if (searchLocation == null || !searchLocation.isValid) {
                withMapInteraction {
                    searchLocation = it?.getVisibleBoundingBox()?.center
                }
            }

            val queryBuilder = SuggestQuery.builder().types(types)

            val location = searchLocation
            if (location != null && location.isValid) {
                queryBuilder.location(location.latitude, location.longitude)
            }

            // The picker replaces the start sub-module container and is tagged on the back stack.
            // The onLocationSuggested, onCoordinateSuggested and onOoiSuggested callbacks pop it
            // before adding the point.
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_sub_module_start,
                    SuggestionSearchFragment.newInstance(queryBuilder.build(), getString(R.string.search_placeholder), false, true),
                    SUGGEST_PICKER_FRAGMENT_TAG
                )
                .addToBackStack(SUGGEST_PICKER_FRAGMENT_TAG)
                .commit()
        }
    }

    /**
     * Shows the snippet card and the map's info window for the same snippet.
     */
    override fun onSnippetClicked(fragment: MapFragment, snippet: OoiSnippet) {
        showSnippet(snippet)

        withMapInteraction { it?.showInfoWindow(snippet) }
    }

    /**
     * Builds the snippet's action sheet from the actions the view model allows for it. An empty
     * list returns null, so no action view is used. Dividers go only between buttons, never before
     * the first one.
     */
    override fun getSnippetViewFor(fragment: MapFragment, snippet: OoiSnippet): View? {
        val actions = viewModel.snippetActions(snippet)

        if (actions.isEmpty()) {
            return null
        }

        val context = requireContext()
        val sheetInnerContainer = ViewUtils.createActionContainer(context)

        for (action in actions) {
            if (sheetInnerContainer.childCount > 0) {
                sheetInnerContainer.addView(ViewUtils.createActionDivider(context))
            }

            // The when covers each ActionKind constant. A new kind added to the view model must
            // get a branch here before this code compiles again.
            val view = when (action) {
                TourPlannerViewModel.ActionKind.AS_START_SEGMENT -> ViewUtils.createActionButton(context, R.string.tourplanner_start)
                    .apply { setOnClickListener { onStartSegmentClick(snippet) } }

                TourPlannerViewModel.ActionKind.AS_NEXT_SEGMENT -> ViewUtils.createActionButton(context, R.string.tourplanner_next)
                    .apply { setOnClickListener { onNextSegmentClick(snippet) } }

                TourPlannerViewModel.ActionKind.DELETE_SEGMENT -> ViewUtils.createActionButton(context, R.string.delete)
                    .apply { setOnClickListener { onDeleteSegmentClick(snippet) } }

                TourPlannerViewModel.ActionKind.SPLIT_SEGMENT -> ViewUtils.createActionButton(context, R.string.tourplanner_insert)
                    .apply { setOnClickListener { onSplitSegmentClick(snippet) } }

                TourPlannerViewModel.ActionKind.INSERT_SEGMENT_POINT -> ViewUtils.createActionButton(context, R.string.tourplanner_insert)
                    .apply { setOnClickListener { onInsertPointClick(snippet) } }

                TourPlannerViewModel.ActionKind.DELETE_SEGMENT_POINT -> ViewUtils.createActionButton(context, R.string.delete)
                    .apply { setOnClickListener { onDeletePointClick(snippet) } }

                TourPlannerViewModel.ActionKind.CREATE_WAYPOINT -> ViewUtils.createActionButton(context, R.string.waypoint_create)
                    .apply { setOnClickListener { onCreateWaypointClick(snippet) } }

                TourPlannerViewModel.ActionKind.EDIT_WAYPOINT -> ViewUtils.createActionButton(context, R.string.edit)
                    .apply { setOnClickListener { onEditWaypointClick(snippet) } }

                TourPlannerViewModel.ActionKind.DELETE_WAYPOINT -> ViewUtils.createActionButton(context, R.string.delete)
                    .apply { setOnClickListener { onDeleteWaypointClick(snippet) } }
            }

            sheetInnerContainer.addView(view)
        }

        return sheetInnerContainer
    }

    /**
     * Starts a new segment from the snippet's point. The call passes true as the last argument
     * with no OOI, unlike onNextSegmentClick.
     */
    private fun onStartSegmentClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()

        hideSnippet(false)

        withProAccess {
            viewModel.addPoint(snippet.point, null, null, true)
        }
    }

    private fun onNextSegmentClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()

        hideSnippet(false)

        // Snippets of type OTHER, such as segment points, add only their location. Any other type
        // is passed along as the point's object.
        val validSnippet = snippet.takeIf { it.type != OoiType.OTHER }

        withProAccess {
            viewModel.addPoint(snippet.point, validSnippet)
        }
    }

    /**
     * Segment-level actions clear the view model's selection, while the point and waypoint actions
     * below clear the snippet view model instead.
     */
    private fun onDeleteSegmentClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()

        hideSnippet(false)

        viewModel.deleteSegment(snippet.id)
    }

    /**
     * Needs SegmentPointSnippetData with a segment id. For any other snippet the method returns
     * silently after the snippet has already been hidden.
     */
    private fun onSplitSegmentClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        viewModel.clearSelection()

        hideSnippet(false)

        val pointSnippetData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
        val segmentId = pointSnippetData?.segmentId ?: return

        // Splits at the snippet's point, using the tolerance stored in the point's data when the
        // snippet was created in addPointToSegment.
        viewModel.splitSegment(segmentId, snippet.point, pointSnippetData.tolerance)
    }

    private fun onInsertPointClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        snippetViewModel.clearSnippet()

        hideSnippet(false)

        val pointSnippetData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
        val segmentId = pointSnippetData?.segmentId ?: return

        // Passing the same location as both the old and the new position inserts a point there
        // without moving anything.
        viewModel.updateSegmentPoint(segmentId, snippet.point, snippet.point, pointSnippetData.tolerance)
    }

    private fun onDeletePointClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        snippetViewModel.clearSnippet()

        hideSnippet(false)

        val pointSnippetData = (snippet as? OtherSnippet)?.data as? SegmentPointSnippetData
        val segmentId = pointSnippetData?.segmentId ?: return

        viewModel.deleteSegmentPoint(segmentId, snippet.point, pointSnippetData.tolerance)
    }

    private fun onCreateWaypointClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        snippetViewModel.clearSnippet()

        hideSnippet(false)

        // A new waypoint starts with the snippet's title, no description and the FLAG icon. The
        // result returns through onWaypointSaved, where the sheet's segment id is the snippet id
        // passed here.
        showDialog(
            EditWaypointSheet.newInstance(
                EditWaypointSheet.Origin.TOURPLANNER,
                snippet.id,
                snippet.title,
                null,
                WaypointIcon.Name.FLAG,
                false
            ),
            WAYPOINT_BOTTOM_SHEET_TAG
        )
    }

    private fun onEditWaypointClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        snippetViewModel.clearSnippet()

        hideSnippet(false)

        // Only snippets carrying SegmentSnippetData have a waypoint to edit; any other data leaves
        // the hidden snippet with no sheet.
        val waypointSnippetData = (snippet as? OtherSnippet)?.data as? SegmentSnippetData

        if (waypointSnippetData != null) {
            showDialog(
                EditWaypointSheet.newInstance(
                    EditWaypointSheet.Origin.TOURPLANNER,
                    snippet.id,
                    waypointSnippetData.waypointTitle,
                    waypointSnippetData.waypointDescription,
                    waypointSnippetData.waypointIconName
                ),
                WAYPOINT_BOTTOM_SHEET_TAG
            )
        }
    }

    private fun onDeleteWaypointClick(snippet: OoiSnippet) {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return
        }

        snippetViewModel.clearSnippet()

        hideSnippet(false)

        viewModel.deleteWaypoint(snippet.id)
    }

    /**
     * Called when a snippet is dragged to a new location. Segment points need both a segment id
     * and a start position and then move through updateSegmentPoint. Any other snippet is treated
     * as a waypoint and moved by its id. It vibrates in every case, even when a segment point
     * lacks an id.
     */
    override fun onSnippetRouteCreated(fragment: MapFragment, snippet: OoiSnippet, from: LatLng?, to: LatLng) {
        val data = (snippet as? OtherSnippet)?.data

        if (data?.type == OtherSnippetData.Type.SEGMENT_POINT) {
            val segmentPointSnippetData = snippet.data as? SegmentPointSnippetData

            if (segmentPointSnippetData != null) {
                val segmentId = segmentPointSnippetData.segmentId

                if (segmentId != null && from != null) {
                    withMapInteraction {
                        moveSegmentPoint(segmentId, from, to, segmentPointSnippetData)
                    }
                }
            }
        } else {
            viewModel.moveWaypoint(snippet.id, to.toApiLocation())
        }

        VibrationHelper.vibrateLight(requireContext())
    }

    /**
     * The old and new positions both go to updateSegmentPoint, together with the tolerance stored
     * in the point's data.
     */
    private fun moveSegmentPoint(segmentId: String, from: LatLng, to: LatLng, data: SegmentPointSnippetData) {
        snippetViewModel.clearSnippet()

        hideSnippet(false)

        viewModel.updateSegmentPoint(
            segmentId,
            from.toApiLocation(),
            to.toApiLocation(),
            data.tolerance
        )
    }

    /**
     * The start of a drag on a snippet. While BUSY it returns false; otherwise it vibrates, hides
     * the card and returns true.
     */
    override fun onSnippetTouched(fragment: MapFragment, snippet: OoiSnippet, from: LatLng): Boolean {
        if (viewModel.loadingState().value == MapDataViewModel.LoadingState.BUSY) {
            return false
        }

        VibrationHelper.vibrateLight(requireContext())

        hideSnippet(false)

        return true
    }

    override fun onSnippetHidden(fragment: MapSnippetFragment, snippet: OoiSnippet, animated: Boolean) {
        super.onSnippetHidden(fragment, snippet, animated)

        viewModel.clearSelection()
    }

    /**
     * After a configuration change, the saved flag is restored instead of the overlay being
     * touched. Otherwise, if the alerts overlay is off, it is switched on once the fragment is
     * started and marked as auto-enabled. An overlay that was already on stays unmarked, so the
     * user's own setting is never switched off later.
     */
    private fun onCameraPositionRestoreCompleted(savedInstanceState: Bundle?) {

        if (savedInstanceState != null && isConfigurationChanged) {
            alertsLayerAutoEnabled = savedInstanceState.getBoolean(SAVED_STATE_AUTO_ENABLED_ALERTS_LAYER, false)
        } else {
            val mapLayerRepository = activity?.application?.let { MapContentViewModel.getInstance(it) }

            if (mapLayerRepository != null && !mapLayerRepository.isAlertsEnabled) {
                alertsLayerAutoEnabled = true

                lifecycleScope.launchWhenStarted {
                    withMapInteraction { it?.setOverlayEnabled(BaseMapOverlay.Name.ALERTS, true) }
                }
            }
        }
    }

    /**
     * Any fragment attaching while this one is safe pops one child back stack entry, closing the
     * page on top.
     */
    override fun onAttached(fragment: BaseFragment) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        childFragmentManager.popBackStack()
    }

    /**
     * Returns true only when unsaved changes exist and the exit dialog was shown. onButtonClick
     * handles the answer under DIALOG_EXIT: No leaves without saving, Yes saves, and Cancel only
     * dismisses.
     */
    fun confirmExit(): Boolean {
        return if (viewModel.hasUnsavedChanges()) {
            showDialog(
                AlertDialogFragment.builder()
                    .setMessage(resources.getString(R.string.alert_closing_routeplanner_text))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .setNeutralButton(getString(R.string.cancel))
                    .create(),
                DIALOG_EXIT
            )
            true
        } else {
            false
        }
    }

    /**
     * Every tool first closes the open snippet. Unknown ids map to null and do nothing beyond
     * that.
     */
    override fun onActionSelected(actionId: String) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        snippetViewModel.clearSnippet()
        hideSnippet(false)

        when (TourPlannerAction.fromName(actionId)) {
            TourPlannerAction.SELECT_CATEGORY -> {
                // The picker preselects the tour's current category and closes itself after a
                // single choice. Its result arrives in onTreesSelected.
                val categoryPickerFragment = CategoryPickerFragment.newArgsBuilder()
                    .setModuleTitle(resources.getString(R.string.categories))
                    .setPreselectedItems(CollectionUtils.wrapInSet(tour?.category?.id))
                    .setSingleSelectWithAutoClose(true, true)
                    .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.fromOoiType(OoiType.TOUR))
                    .build()

                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container_sub_module, categoryPickerFragment)
                    .addToBackStack(null)
                    .commit()

                // The picker is fed the category tree from the view model for as long as this
                // fragment's view lives; null values are skipped.
                LiveDataUtils.observeNonNull(viewModel.categoryTree(), safeViewLifecycleOwner) { categoryTree ->
                    categoryPickerFragment.onChanged(categoryTree)
                }
            }
            TourPlannerAction.UNDO -> viewModel.undo()
            TourPlannerAction.REDO -> viewModel.redo()
            // The toggle runs first and the icon then reads the new state, so the icon always
            // shows the state after the change.
            TourPlannerAction.TOGGLE_ROUTING_ENGINE -> {
                viewModel.toggleRoutingEngine()

                val imageViewToggleRoutingEngine = toolsCardView?.findAction(actionId) as? ImageView
                if (imageViewToggleRoutingEngine != null) {
                    val isActive = viewModel.isRoutingEnabled()

                    imageViewToggleRoutingEngine.setImageResource(
                        if (isActive) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white
                    )

                    // Show a hint about routing engine being toggled off
                    if (!isActive && dialogSettings?.isDialogEnabled(DIALOG_TOUR_PLANNER_BEELINE_ENABLE_TAG) == true) {
                        // Its checkbox result is read in onButtonClick under
                        // DIALOG_BEELINE_ENABLED_TAG, which suppresses this hint for good once
                        // ticked.
                        val builder = AlertDialogFragment.builder()
                            .setTitle(resources.getString(R.string.alert_routeplanner_snap_head))
                            .setMessage(resources.getString(R.string.alert_routeplanner_snap_text))
                            .setPositiveButton(resources.getString(R.string.ok))
                            .setCancelable(true)
                            .setCancelableOnTouchOutside(true).setCheckBox(true)

                        showDialog(
                            builder.setCheckBoxText(resources.getString(R.string.notShowAnymore)).create(),
                            DIALOG_BEELINE_ENABLED_TAG
                        )
                    }
                }
            }
            null -> {}
        }
    }

    /**
     * While the search list or the picker is open outside split screen, the planner stops acting
     * as a bottom-bar item. This changes how Back, the search menu button and the tools card
     * offset behave.
     */
    override val isBottomBarItem: Boolean get() {
        val isSearchOpen = suggestFragment?.isHidden == false ||
                (FragmentUtils.isSafe(this) && childFragmentManager.findFragmentByTag(SUGGEST_PICKER_FRAGMENT_TAG) != null)

        return super.isBottomBarItem && (isSplitScreenActive() || !isSearchOpen)
    }

    /**
     * Dispatches dialog answers by tag, and any tag not listed here goes to the base class. Each
     * branch except DIALOG_START_TRACKING_TAG dismisses its dialog first.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        when {
            DIALOG_EXIT == fragment.tag -> {
                fragment.dismiss()

                // No exits without saving. A shared bottom-bar planner navigates back and keeps
                // its plan. Any other planner discards a shared plan before leaving, so a later
                // shared planner starts empty.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    if (isBottomBarItem && usesSharedViewModelOwner()) {
                        navigator().navigateBack()
                    } else {
                        if (usesSharedViewModelOwner()) {
                            viewModel.discardPlan()
                        }
                        handleBack()
                    }
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    saveTour()
                }
            }
            DIALOG_FIRST_LAUNCH == fragment.tag -> {
                if (fragment.isCheckboxChecked()) {
                    dialogSettings?.suppressDialog(DIALOG_TOUR_PLANNER_FIRST_LAUNCH_SETTING)
                }
                fragment.dismiss()
            }
            DIALOG_BEELINE_ENABLED_TAG == fragment.tag -> {
                if (fragment.isCheckboxChecked()) {
                    dialogSettings?.suppressDialog(DIALOG_TOUR_PLANNER_BEELINE_ENABLE_TAG)
                }
                fragment.dismiss()
            }
            DIALOG_LOGIN_BARRIER_TAG == fragment.tag -> {
                fragment.dismiss()

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    OoiNavigation.showLogin(this)
                }
            }
            DIALOG_START_TRACKING_TAG == fragment.tag -> {
                // No action for this dialog
            }
            DIALOG_SEGMENT_OPTIONS_TAG == fragment.tag -> {
                fragment.dismiss()

                // The tags were set in onSegmentLongPressed: index 0 is the segment id and index 1
                // is the tapped point as JSON. A missing tag ends the handling.
                val segmentId = fragment.extras()?.getOrNull(0) ?: return
                val pointString = fragment.extras()?.getOrNull(1) ?: return

                // A point that cannot be parsed ends the handling silently.
                val location = try {
                    ObjectMappers.getSharedValidatingMapper().readValue(pointString, ApiLocation::class.java)
                } catch (e: Exception) {
                    null
                } ?: return

                // The indices match the item order in onSegmentLongPressed: 0 inserts a point, 1
                // reroutes or connects directly, and 2 reverses the tour. Index 2 exists only in
                // the three-item list.
                when (which) {
                    0 -> withMapInteraction { it?.let { interaction -> insertPointOnSegment(segmentId, location, interaction) } }
                    1 -> withMapInteraction { it?.let { interaction -> changeSegmentRouting(location, segmentId, interaction) } }
                    2 -> viewModel.reverse()
                }
            }
            DIALOG_CONTINUE_EDITING_OTHER_ENTRY == fragment.tag -> {
                fragment.dismiss()

                // New places the dialog's start and end points back into this fragment's
                // arguments, then discards the plan. The next tour that reaches onChanged finds
                // those points and adds them. Continue keeps the plan and drops the points,
                // because onChanged has already removed them from the arguments.
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    val startPoint = fragment.arguments?.getParcelable<ApiLocationWrapper>(ARG_KEY_START_POINT)?.value()
                    val endPoint = fragment.arguments?.getParcelable<ApiLocationWrapper>(ARG_KEY_END_POINT)?.value()

                    if (startPoint != null) {
                        arguments?.putParcelable(ARG_KEY_START_POINT, ApiLocationWrapper(startPoint))
                    }
                    if (endPoint != null) {
                        arguments?.putParcelable(ARG_KEY_END_POINT, ApiLocationWrapper(endPoint))
                    }

                    viewModel.discardPlan()
                }
            }
            else -> super.onButtonClick(fragment, which)
        }
    }

    /**
     * Picks from the search bar only move the map to the result on the map tab; they add nothing
     * to the plan.
     */
    override fun onCoordinatePicked(fragment: SuggestFragment, suggestion: CoordinateSuggestion) {
        searchFragment?.collapseIfNeeded()

        navController.selectAndNotify(NAV_ITEM_MAP, true)

        viewModel.showCoordinateSuggestion(suggestion)
    }

    /**
     * Picks from the picker page close the page first and then add the place as a new point.
     */
    override fun onLocationSuggested(fragment: SuggestionSearchFragment, suggestion: LocationSuggestion) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        childFragmentManager.popBackStack()

        withProAccess {
            viewModel.addLocationSuggestion(suggestion)
        }
    }

    override fun onStateChanged(fragment: SearchFragment, menuAction: SearchFragment.SearchEvent) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        when (menuAction) {
            // The menu button collapses the bar for a bottom-bar item. Otherwise, with nothing
            // stacked, it leaves unless the exit dialog took over; with child pages open, it pops
            // all of them.
            SearchFragment.SearchEvent.MENU -> {
                if (isBottomBarItem) {
                    insetsProvider?.collapse()
                } else if (childFragmentManager.backStackEntryCount == 0 && !confirmExit()) {
                    handleBack()
                } else {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }
            // The query is cleared only when nothing is stacked, so returning to an open search
            // keeps the text. Showing the list goes on the back stack, so Back hides it.
            SearchFragment.SearchEvent.OPEN -> {
                suggestFragment?.let {
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.clearQuery()
                    }

                    childFragmentManager.beginTransaction().show(it).addToBackStack(SUGGEST_FRAGMENT_TAG).commit()
                }
            }
            SearchFragment.SearchEvent.CLOSE -> suggestFragment?.let { hideFragment(it, SUGGEST_FRAGMENT_TAG) }
            else -> {}
        }
    }

    override fun onLocationPicked(fragment: SuggestFragment, suggestion: LocationSuggestion) {
        searchFragment?.collapseIfNeeded()

        navController.selectAndNotify(NAV_ITEM_MAP, true)

        viewModel.showLocationSuggestion(suggestion)
    }

    /**
     * A login is needed only once the plan has at least two segments and the branded community
     * flag is set; otherwise the function runs at once. If the user is not logged in, the function
     * is dropped. For example, with one segment the point is added with no check.
     */
    fun withProAccess(function: () -> Unit) {
        val size = tour?.path?.segments?.size ?: 0

        if (size >= 2 && resources.getBoolean(R.bool.community__branded_community)) {
            AccountUtils.checkLoggedIn(this) { loggedIn ->
                if (loggedIn) {
                    function()
                }
            }
        } else {
            function()
        }
    }

    /**
     * The order matters: result listeners and observers are registered before loadTour, whose
     * tours reach onChanged through this fragment as the Observer.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        onCameraPositionRestoreCompleted(savedInstanceState)

        // Location results come through the parent's fragment manager under two keys: one adds a
        // point to the plan, the other only shows the place on the map.
        parentFragmentManager.setFragmentResultListener(
            REQUEST_KEY_SELECTED_LOCATION_FOR_SEGMENT,
            safeViewLifecycleOwner
        ) { _, result -> onSelectedLocationForSegmentSet(result) }
        parentFragmentManager.setFragmentResultListener(
            REQUEST_KEY_SELECTED_LOCATION_FOR_MAP,
            safeViewLifecycleOwner
        ) { _, result -> onSelectedLocationForMapPicked(result) }

        // While BUSY, saving, starting and the tools are all off. When IDLE, the buttons need
        // unsaved changes or a savable plan, and the tools need the card to be fully shown. Any
        // other state enables both buttons and disables the tools.
        viewModel.loadingState().observe(safeViewLifecycleOwner) { state ->
            when (state) {
                MapDataViewModel.LoadingState.IDLE -> {
                    searchFragment?.setProgressVisible(false)

                    saveButton?.isEnabled = viewModel.hasUnsavedChanges() || viewModel.canBeSaved()
                    startTrackingButton?.isEnabled = viewModel.hasUnsavedChanges() || viewModel.canBeSaved()

                    toolsCardView?.isClickable = toolsCardView?.alpha == 1f
                }
                MapDataViewModel.LoadingState.BUSY -> {
                    searchFragment?.setProgressVisible(true)

                    saveButton?.isEnabled = false
                    startTrackingButton?.isEnabled = false

                    toolsCardView?.isClickable = false
                }
                else -> {
                    searchFragment?.setProgressVisible(false)

                    saveButton?.isEnabled = true
                    startTrackingButton?.isEnabled = true

                    toolsCardView?.isClickable = false
                }
            }
        }

        viewModel.selectedCategory().observe(safeViewLifecycleOwner) {
            onCategoryChanged(it)
        }

        // Loads the tour by its id, or from a template tour id with an optional share token.
        // Missing arguments pass null.
        viewModel.loadTour(
            arguments?.getString(ARG_KEY_OOI_ID),
            arguments?.getString(ARG_KEY_TEMPLATE_TOUR_ID),
            arguments?.getString(ARG_KEY_TEMPLATE_TOUR_SHARE_TOKEN)
        ).observe(safeViewLifecycleOwner, this)

        viewModel.cameraTarget().observe(safeViewLifecycleOwner) { cameraTarget ->
            withMapInteraction {
                applyCameraTarget(cameraTarget, it ?: return@withMapInteraction)
            }
        }

        viewModel.planActions().observe(safeViewLifecycleOwner) {
            handlePlanAction(it)
        }

        viewModel.planEvents().observe(safeViewLifecycleOwner) {
            handlePlanEvent(it)
        }
    }

    /**
     * Outside split screen, with the list tab showing, the move is deferred by marking the list's
     * refresh as pending. A null segmentsFragment also passes this check, and the target is then
     * dropped.
     */
    private fun applyCameraTarget(cameraTarget: MapDataViewModel.CameraTarget?, interaction: MapBoxFragment.MapInteraction) {
        // While the list is shown, the segments list handles the update
        if (!isSplitScreenActive() && segmentsFragment?.userVisibleHint != false) {
            segmentsFragment?.setRefreshPending(true)
            return
        }

        // A bounding box takes precedence over a single location; a target with neither is
        // ignored.
        if (cameraTarget?.boundingBox() != null) {
            interaction.fitToBox(cameraTarget.boundingBox())
        } else if (cameraTarget?.location() != null) {
            interaction.moveToApiLocation(cameraTarget.location())
        }
    }

    private fun handlePlanAction(action: TourPlannerViewModel.PlanAction?) {
        when (action) {
            // Opens the tour editor for the current tour. A planner that is not a bottom-bar item
            // leaves itself first.
            TourPlannerViewModel.PlanAction.EDIT_TOUR -> {
                tour?.let {
                    if (!isBottomBarItem) {
                        handleBack()
                    }

                    navigator().showModule(
                        TourEditFragment.newInstanceWithTitle(it.id, TourEditFragment.Origin.TOUR_PLANNER, it.title),
                        null
                    )
                }
            }
            TourPlannerViewModel.PlanAction.NAVIGATION,
            TourPlannerViewModel.PlanAction.NAVIGATION_DISCARD,
            TourPlannerViewModel.PlanAction.USE_AS_TEMPLATE,
            TourPlannerViewModel.PlanAction.USE_AS_TEMPLATE_DISCARD -> {
                tour?.let {
                    if (!isBottomBarItem) {
                        handleBack()
                    }

                    // Navigation mode needs the navigation feature and a NAVIGATION action; every
                    // other case records with the tour as a template.
                    val mode = if (NavigationFeature.isNavigationEnabled(requireContext()) &&
                        (action == TourPlannerViewModel.PlanAction.NAVIGATION || action == TourPlannerViewModel.PlanAction.NAVIGATION_DISCARD)
                    ) {
                        RecorderTemplates.RecorderMode.NAVIGATION
                    } else {
                        RecorderTemplates.RecorderMode.TEMPLATE
                    }
                    // The discard variants mark the recorder's template as archived.
                    val discardPlan = action == TourPlannerViewModel.PlanAction.NAVIGATION_DISCARD ||
                            action == TourPlannerViewModel.PlanAction.USE_AS_TEMPLATE_DISCARD

                    val trackRecorderFragment = TrackRecorderModuleFragment.newInstanceWithArgs(
                        requireContext(),
                        mode,
                        it.id,
                        isArchivedTemplate = discardPlan,
                        tryStartDirectly = true
                    )

                    // A shared plan is discarded before leaving, so the next shared planner starts
                    // empty.
                    if (usesSharedViewModelOwner()) {
                        viewModel.discardPlan()
                    }

                    // The recorder is opened through the menu with the fragment's arguments as
                    // intent extras. If the navigator cannot open that intent, the recorder is
                    // shown as a module.
                    val intent = Intent()
                    trackRecorderFragment.arguments?.let { arguments -> intent.putExtras(arguments) }

                    if (!navigator().openIntent(MenuType.TRACK_RECORDER, intent)) {
                        navigator().showModule(trackRecorderFragment, null)
                    }
                }
            }
            TourPlannerViewModel.PlanAction.CLOSE -> handleBack()
            else -> {}
        }
    }

    private fun handlePlanEvent(event: TourPlannerViewModel.PlanEvent?) {
        when (event) {
            TourPlannerViewModel.PlanEvent.ROUTING_ERROR_UNREACHABLE ->
                Toast.makeText(context, R.string.routing_error_unreachable, Toast.LENGTH_LONG).show()
            TourPlannerViewModel.PlanEvent.ROUTING_ERROR_OUT_OF_NETWORK ->
                Toast.makeText(context, R.string.routing_error_out_of_network, Toast.LENGTH_LONG).show()
            TourPlannerViewModel.PlanEvent.ROUTING_ERROR_NO_NETWORK ->
                Toast.makeText(context, R.string.alert_routeplanner_noconnection_text, Toast.LENGTH_LONG).show()
            TourPlannerViewModel.PlanEvent.ROUTING_ERROR_UNKNOWN ->
                Toast.makeText(context, R.string.routing_error_unknown, Toast.LENGTH_LONG).show()
            // The progress dialog has a fixed tag, so the FINISHED event and each error event can
            // dismiss it.
            TourPlannerViewModel.PlanEvent.GPX_IMPORT_STARTED ->
                showDialog(
                    AlertDialogFragment.builder().setProgress(true)
                        .setMessage(getString(R.string.alert_gpx_is_being_imported)).create(),
                    DIALOG_GPX_IMPORT_PROGRESS_TAG
                )
            TourPlannerViewModel.PlanEvent.GPX_IMPORT_FINISHED -> dismissDialog(DIALOG_GPX_IMPORT_PROGRESS_TAG)
            TourPlannerViewModel.PlanEvent.GPX_IMPORT_ERROR_NOT_LOGGED_IN -> {
                dismissDialog(DIALOG_GPX_IMPORT_PROGRESS_TAG)
                OoiNavigation.showLogin(this)
                Toast.makeText(requireContext(), R.string.community_not_logged_in, Toast.LENGTH_LONG).show()
            }
            TourPlannerViewModel.PlanEvent.GPX_IMPORT_ERROR_INVALID_FILE -> {
                dismissDialog(DIALOG_GPX_IMPORT_PROGRESS_TAG)
                Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG).show()
            }
            TourPlannerViewModel.PlanEvent.GPX_IMPORT_ERROR_NO_NETWORK -> {
                dismissDialog(DIALOG_GPX_IMPORT_PROGRESS_TAG)
                Toast.makeText(requireContext(), R.string.no_internet_connect, Toast.LENGTH_LONG).show()
            }
            TourPlannerViewModel.PlanEvent.GPX_IMPORT_ERROR_UNKNOWN -> {
                dismissDialog(DIALOG_GPX_IMPORT_PROGRESS_TAG)
                Toast.makeText(requireContext(), R.string.alert_gpx_import_failed, Toast.LENGTH_LONG).show()
            }
            else -> {}
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Data nested under ARG_KEY_INTENT_DATA is merged into the arguments and then removed, so
        // later reads find it as top-level keys and it is not merged twice.
        arguments?.getBundle(ARG_KEY_INTENT_DATA)?.let {
            arguments?.putAll(it)
            arguments?.remove(ARG_KEY_INTENT_DATA)
        }

        // A shared planner keeps its view model in the activity's store so the plan survives this
        // fragment; otherwise the plan lives and ends with this fragment.
        val owner: ViewModelStoreOwner = if (usesSharedViewModelOwner()) {
            requireActivity()
        } else {
            this
        }

        viewModel = ViewModelProvider(owner).get(TourPlannerViewModel::class.java)

        formatter = FormatterFactory.create(requireContext())

        // A missing saved state or key counts as an empty plan.
        hasEmptyPlan = savedInstanceState?.getBoolean(SAVED_STATE_HAS_EMPTY_PLAN, true) ?: true

        // On each back stack change the search bar shows only an arrow when the planner is not a
        // bottom-bar item, for example while search is open.
        childFragmentManager.addOnBackStackChangedListener {
            searchFragment?.setArrowOnly(!isBottomBarItem)
        }

        // Counted only on a real open, not when recreated for a configuration change.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.PLAN)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val holder = LayoutHolder.inflate(
            R.layout.fragment_tour_planner_module,
            inflater,
            container
        )

        toolbar = holder.find<View>(R.id.app_bar_end).findViewById(R.id.toolbar)

        elevationProfileView = holder.find(R.id.elevation_profile_view)
        // The profile's listener hides the tools card while its map marker is open, in landscape.
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.addElevationListener(ElevationProfileMarkerListener(this))
        fabMapListSwitch = holder.find(R.id.fab_map_list_switch)
        // Hidden until createMapConfig fades it in.
        fabMapListSwitch?.alpha = 0f

        toolsCardView = holder.find(R.id.tools_card_view)
        // The action ids are the enum names, which onActionSelected maps back. The true flag is
        // passed only for the category action.
        toolsCardView?.addAction(R.drawable.ic_tour_planner_default_category, TourPlannerAction.SELECT_CATEGORY.name, true)
        toolsCardView?.addAction(R.drawable.ic_undo_white_24dp, TourPlannerAction.UNDO.name)
        toolsCardView?.addAction(R.drawable.ic_redo_white_24dp, TourPlannerAction.REDO.name)
        // The starting icon reflects the view model's routing state, which may be left over from
        // an earlier shared plan.
        toolsCardView?.addAction(
            if (viewModel.isRoutingEnabled()) R.drawable.ic_magnet_white else R.drawable.ic_magnet_off_white,
            TourPlannerAction.TOGGLE_ROUTING_ENGINE.name
        )
        toolsCardView?.setActionListener(this)
        toolsCardView?.isClickable = true

        actionLayout = holder.find(R.id.action_layout)
        actionLayoutHelpContainer = holder.find(R.id.action_layout_help_container)
        actionLayoutHelpContainer?.isSelected = true
        actionLayoutHelpText = holder.find(R.id.action_layout_help_text)
        actionLayoutButtonContainer = holder.find(R.id.action_layout_button_container)
        saveButton = holder.find(R.id.button_save)
        saveButton?.setOnClickListener { saveTour() }
        startTrackingButton = holder.find(R.id.button_start_tracking)
        // Starting a recording is offered only for a shared planner with the track recorder
        // enabled.
        startTrackingButton?.visibility = if (usesSharedViewModelOwner() && resources.getBoolean(R.bool.track_recorder__enabled)) {
            View.VISIBLE
        } else {
            View.GONE
        }
        startTrackingButton?.setOnClickListener { startTracking() }
        if (NavigationFeature.isNavigationEnabled(requireContext())) {
            startTrackingButton?.setText(R.string.routeplanner_startnav)
        }

        // Create the sub-fragments, when this is the first instance, i.e. not restoring from existing instance,
        // or get them when they exist already.
        val existingSearchFragment = childFragmentManager.findFragmentByTag(SEARCH_FRAGMENT_TAG)

        // A found search fragment means the children were restored, so they are looked up instead
        // of being added again.
        searchFragment = existingSearchFragment as? SearchFragment

        if (searchFragment == null) {
            segmentsFragment = WayPointsFragment.newInstance(arguments?.getString(ARG_KEY_OOI_ID), usesSharedViewModelOwner())

            // Unlike the point picker, the search bar keeps regions, because its picks only move
            // the map.
            val types = Suggestion.Type.values().toMutableSet()
            types.remove(Suggestion.Type.TOUR)
            types.remove(Suggestion.Type.SEARCH)
            suggestFragment = SuggestFragment.newInstance(SuggestQuery.builder().types(types).build(), false, true, false)

            val newSearchFragment = SearchFragment.newInstance(getString(R.string.search_placeholder), null, !hasParentModule(), true, false)
            searchFragment = newSearchFragment

            val segmentsFragment = segmentsFragment
            val suggestFragment = suggestFragment

            // All three children are added in one transaction, with the suggestion list hidden
            // until search opens.
            if (segmentsFragment != null && newSearchFragment != null
                && suggestFragment != null
                && FragmentUtils.isSafe(this)
            ) {
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_way_point_list, segmentsFragment, WAY_POINTS_FRAGMENT_TAG)
                    .add(R.id.fragment_container_app_bar_start, newSearchFragment, SEARCH_FRAGMENT_TAG)
                    .add(R.id.fragment_container_suggest, suggestFragment, SUGGEST_FRAGMENT_TAG)
                    .hide(suggestFragment)
                    .commit()
            }
        } else {
            // On restore these children are expected under their tags; a missing one throws on the
            // cast.
            suggestFragment = childFragmentManager.findFragmentByTag(SUGGEST_FRAGMENT_TAG) as SuggestFragment
            segmentsFragment = childFragmentManager.findFragmentByTag(WAY_POINTS_FRAGMENT_TAG) as WayPointsFragment
        }

        // When the child back stack becomes empty, the search bar collapses and its text is
        // cleared. Every change refreshes the insets.
        childFragmentManager.addOnBackStackChangedListener(object : BackStackListener(this@TourPlannerModuleFragment) {
            override fun onEntryChanged(name: String?, tag: String?, count: Int, previousCount: Int) {
                insetsProvider?.update()

                if (count == 0) {
                    searchFragment?.collapseIfNeeded()
                    searchFragment?.clearSearch()
                }
            }
        }.withTag(SUGGEST_FRAGMENT_TAG))

        val bottomSheetContainer = holder.find<FrameLayout>(R.id.fragment_container_way_point_list)

        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetContainer)
        bottomSheetBehavior?.isHideable = true
        bottomSheetBehavior?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Nothing to do here
            }

            // Hiding the sheet by hand switches to the map tab.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    navController?.selectAndNotify(NAV_ITEM_MAP, true)
                }
            }
        })

        // In split screen the list is fixed open, with a peek height equal to the screen height.
        // Outside split screen, dragging is allowed.
        if (isSplitScreenActive()) {
            bottomSheetBehavior?.isDraggable = false
            bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)
            bottomSheetBehavior?.setPeekHeight(context?.resources?.displayMetrics?.heightPixels ?: 0)
        } else {
            bottomSheetBehavior?.isDraggable = true
        }

        setNavigationItemListener { tag, previousTag, animated ->
            onNavItemSelected(tag, previousTag, animated)
        }

        val dialogSettings = DialogSettings(requireActivity().applicationContext)
        this.dialogSettings = dialogSettings

        // The first-launch hint shows only on a fresh view and until its checkbox suppresses it in
        // onButtonClick.
        if (savedInstanceState == null && dialogSettings.isDialogEnabled(DIALOG_TOUR_PLANNER_FIRST_LAUNCH_SETTING)) {
            showDialog(
                AlertDialogFragment.builder()
                    .setTitle(resources.getString(R.string.alert_routeplanner_firstlaunch_head))
                    .setMessage(resources.getString(R.string.alert_routeplanner_firstlaunch_text))
                    .setPositiveButton(resources.getString(R.string.ok)).setCancelable(true).setCancelableOnTouchOutside(true).setCheckBox(true)
                    .setCheckBoxText(resources.getString(R.string.notShowAnymore)).create(),
                DIALOG_FIRST_LAUNCH
            )
        }

        // Keeps the map insets in sync with the layout
        holder.root().viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutUpdater(holder, this))

        // The flag is removed only when the exit dialog was actually shown, so with no unsaved
        // changes it stays in the arguments.
        if (arguments?.getBoolean(ARG_KEY_SHOW_EXIT_DIALOG, false) == true && confirmExit()) {
            arguments?.remove(ARG_KEY_SHOW_EXIT_DIALOG)
        }

        // For 3D flight creation a progress dialog that cannot be cancelled covers the screen,
        // while onChanged saves the tour.
        if (arguments?.getBoolean(ARG_KEY_FOR_3D_FLIGHT_CREATION) == true) {
            showDialog(
                AlertDialogFragment.builder().setProgress(true).setCancelable(false).setCancelableOnTouchOutside(false).create(),
                null
            )
        }

        return holder.root()
    }

    /**
     * Returns false for menu items it does not handle. Reset also removes the elevation profile's
     * marker from the map.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        var result = true

        when (menuItem.itemId) {
            R.id.button_import_gpx_track -> segmentsFragment?.importGpxTrack()
            R.id.tour_planner_reset -> {
                viewModel.reset()

                withMapInteraction {
                    it?.removeMarker(ELEVATION_PROFILE_MARKER_TAG)
                }
            }
            R.id.tour_planner_reverse -> viewModel.reverse()
            else -> {
                result = false
            }
        }

        return result
    }

    /**
     * Only a valid location from the result bundle becomes a new point.
     */
    private fun onSelectedLocationForSegmentSet(result: Bundle) {
        val location = BundleUtils.getApiLocation(result, "location")

        if (location != null && location.isValid) {
            withProAccess {
                viewModel.addPoint(location)
            }
        }
    }

    /**
     * The segment is looked up with zero tolerance at the chosen point. On a direct connection, a
     * point is inserted at the nearest endpoint without moving it. Otherwise the segment is split
     * there using a 30 dp tolerance.
     */
    private fun insertPointOnSegment(segmentId: String, point: ApiLocation, interaction: MapBoxFragment.MapInteraction) {
        val segmentPoint = viewModel.findSegmentPoint(segmentId, point, 0.0)
            ?: return

        if (SegmentUtils.isDirectConnection(segmentPoint.segment)) {
            viewModel.updateSegmentPoint(segmentId, segmentPoint.nearestEndpoint(), segmentPoint.nearestEndpoint(), 0.0)
        } else {
            val tolerance = interaction.getScaleAt(point.latitude) * DimensionUtils.dpToPxFloat(requireContext(), 30.0f)
            viewModel.splitSegment(segmentId, segmentPoint.nearestEndpoint(), tolerance)
        }
    }

    /**
     * Uses the same 30 dp tolerance as a tap on a segment.
     */
    private fun changeSegmentRouting(point: ApiLocation, segmentId: String, interaction: MapBoxFragment.MapInteraction) {
        val tolerance = interaction.getScaleAt(point.latitude) * DimensionUtils.dpToPxFloat(requireContext(), 30.0f)
        viewModel.toggleSegmentRouting(segmentId, point, tolerance)
    }

    /**
     * Picked locations only move the map; they add nothing to the plan.
     */
    private fun onSelectedLocationForMapPicked(result: Bundle) {
        val apiLocation = BundleUtils.getApiLocation(result, "location")

        if (apiLocation != null && apiLocation.isValid) {
            viewModel.showLocation(apiLocation)
        }
    }

    /**
     * A direct connection offers insert and reroute; a routed segment offers insert, connect
     * directly and reverse. onButtonClick acts on these positions, so the order must stay in step
     * with it.
     */
    override fun onSegmentLongPressed(fragment: MapFragment, segment: Segment, point: LatLng) {
        VibrationHelper.vibrateLong(requireContext())

        val items = if (SegmentUtils.isDirectConnection(segment)) {
            arrayOf(
                getString(R.string.tourplanner_insert),
                getString(R.string.tourplanner_reroute)
            )
        } else {
            arrayOf(
                getString(R.string.tourplanner_insert),
                getString(R.string.tourplanner_connect_directly),
                getString(R.string.tourplanner_list_reverse)
            )
        }

        val segmentId = segment.id
        // The point travels as JSON in the dialog's tags and is parsed back with the validating
        // mapper.
        val pointString = ObjectMappers.getSharedMapper().writeValueAsString(point.toApiLocation())

        val builder = AlertDialogFragment.builder().setTitle(getString(R.string.options)).setItems(items)

        showDialog(
            builder.setTags(arrayOf(segmentId, pointString)).setAutoDismissOnSingleChoice(true).create(),
            DIALOG_SEGMENT_OPTIONS_TAG
        )
    }

    /**
     * Besides saving the two flags, an overlay this screen turned on itself is switched off when
     * the screen is not just being recreated for a configuration change.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(SAVED_STATE_HAS_EMPTY_PLAN, hasEmptyPlan)

        outState.putBoolean(SAVED_STATE_AUTO_ENABLED_ALERTS_LAYER, alertsLayerAutoEnabled)

        val mapLayerRepository = MapContentViewModel.getInstance(requireActivity().application)

        if (alertsLayerAutoEnabled && mapLayerRepository.isAlertsEnabled) {
            if (activity?.isChangingConfigurations == false) {
                mapHost?.addInteractionListener { it?.setOverlayEnabled(BaseMapOverlay.Name.ALERTS, false) }
            }
        }
    }

    override fun onCoordinateSuggested(fragment: SuggestionSearchFragment, suggestion: CoordinateSuggestion) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        childFragmentManager.popBackStack()

        withProAccess {
            viewModel.addCoordinateSuggestion(suggestion)
        }
    }

    override fun onOoiPicked(fragment: SuggestFragment, suggestion: OoiSuggestion) {
        searchFragment?.collapseIfNeeded()

        navController.selectAndNotify(NAV_ITEM_MAP, true)

        viewModel.showOoiSuggestion(suggestion)
    }

    fun onMapVisibilityChanged(isMapVisible: Boolean) {

        // Only tablets recolour the switch button: gray while the map shows, white otherwise.
        if (!ViewUtils.isTablet(requireContext())) {
            return
        }

        fabMapListSwitch?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(), if (isMapVisible) R.color.oa_gray_3f else R.color.oa_white
        )
    }

    override fun createNavController(): MapNavigationFragment.NavItemController {
        val listItem = MapNavigationFragment.NavItem(
            R.string.list,
            R.drawable.ic_listing_abc,
            NAV_ITEM_LIST
        )
        val mapItem = MapNavigationFragment.NavItem(
            R.string.map,
            R.drawable.ic_map,
            NAV_ITEM_MAP
        )

        // The switch button toggles between these two items, with the map item passed first.
        return FabNavItem(
            fabMapListSwitch,
            mapItem,
            listItem
        )
    }

    override fun onOoiSuggested(fragment: SuggestionSearchFragment, suggestion: OoiSuggestion) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        childFragmentManager.popBackStack()

        withProAccess {
            viewModel.addOoiSuggestion(suggestion)
        }
    }

    /**
     * Callback after the tour was loaded in the ViewModel. Updates the MapView and UI.
     *
     * @param tour the tour
     */
    override fun onChanged(tour: Tour?) {
        // For flight creation, the tour is saved only when it has unsaved changes, and all UI
        // updates are skipped.
        val forFlightCreation = arguments?.getBoolean(ARG_KEY_FOR_3D_FLIGHT_CREATION) == true

        if (forFlightCreation && tour != null) {
            if (viewModel.hasUnsavedChanges()) {
                this.tour = tour

                viewModel.save()
            }

            return
        }

        // Jump only when a different tour arrives and not after a configuration change. The first
        // emission counts, because the stored tour is still null then.
        val shouldJumpToTour = this.tour?.id != tour?.id && !isConfigurationChanged

        var startPoint = arguments?.getParcelable<ApiLocationWrapper>(ARG_KEY_START_POINT)?.value()
        val endPoint = arguments?.getParcelable<ApiLocationWrapper>(ARG_KEY_END_POINT)?.value()

        this.tour = tour

        val segments = tour?.path?.segments

        hasEmptyPlan = segments == null || segments.isEmpty()

        val trackRecorderActive =
            TrackRecorderSettings(requireContext()).getRecorderState() != TrackRecorder.RecorderState.STOPPED

        // The current location becomes the start point only on a fresh tour with no segments, no
        // passed points and the recorder not stopped.
        val shouldUseCurrentLocation = shouldJumpToTour &&
                startPoint == null &&
                endPoint == null &&
                trackRecorderActive &&
                (tour?.path?.segments?.isEmpty() ?: true)

        if (shouldUseCurrentLocation) {
            val location = LocationHelper.getLastKnownLocation(context)
            if (location != null) {
                val currentLocation = location.toApiLocation()
                if (currentLocation != null) {
                    startPoint = currentLocation
                }
            }
        }

        if (tour != null) {
            // Consume any coordinates that may have been passed in
            arguments?.remove(ARG_KEY_START_POINT)
            arguments?.remove(ARG_KEY_END_POINT)

            if (startPoint != null || endPoint != null) {
                // With undo or redo history, the user is asked before passed points change the
                // plan. The dialog keeps the points for onButtonClick.
                if ((viewModel.canUndo() || viewModel.canRedo()) && !shouldUseCurrentLocation) {
                    val alertDialog = AlertDialogFragment.builder()
                        .setMessage(getString(R.string.modal_text_routeplaner_other_entry_point))
                        .setPositiveButton(getString(R.string.continueEditing))
                        .setNegativeButton(getString(R.string.appbuilder_modified_new))
                        .create()

                    if (startPoint != null) {
                        alertDialog.arguments?.putParcelable(ARG_KEY_START_POINT, ApiLocationWrapper(startPoint))
                    }

                    if (endPoint != null) {
                        alertDialog.arguments?.putParcelable(ARG_KEY_END_POINT, ApiLocationWrapper(endPoint))
                    }

                    showDialog(alertDialog, DIALOG_CONTINUE_EDITING_OTHER_ENTRY)
                } else {
                    // The start point is added before the end point, each through withProAccess.
                    startPoint?.let { point ->
                        withProAccess {
                            viewModel.addPoint(point)
                        }
                    }

                    endPoint?.let { point ->
                        withProAccess {
                            viewModel.addPoint(point)
                        }
                    }
                }
            }

            toolsCardView?.visibility = View.VISIBLE

            toolsCardView?.let {
                // Taps need a fully shown card and an idle view model, as in createMapConfig.
                it.isClickable = it.alpha == 1f && viewModel.loadingState().value == MapDataViewModel.LoadingState.IDLE
            }

            // Undo and redo stay clickable but are dimmed to half alpha when there is nothing to
            // undo or redo.
            toolsCardView?.findAction(TourPlannerAction.UNDO.name)?.alpha = if (viewModel.canUndo()) 1.0f else 0.5f
            toolsCardView?.findAction(TourPlannerAction.REDO.name)?.alpha = if (!viewModel.canRedo()) 0.5f else 1.0f

            // A tour with length shows the save and start buttons; a tour without length shows the
            // help text. The swap happens only when the target part is currently GONE.
            val distance = tour.metrics?.length ?: 0
            if (distance > 0) {
                if (actionLayoutButtonContainer?.visibility == View.GONE) {
                    actionLayoutHelpContainer?.visibility = View.GONE
                    actionLayoutButtonContainer?.visibility = View.VISIBLE
                }
            } else {
                if (actionLayoutHelpContainer?.visibility == View.GONE) {
                    actionLayoutHelpContainer?.visibility = View.VISIBLE
                    actionLayoutButtonContainer?.visibility = View.GONE
                }
            }

            // In split screen the planner fills its own toolbar menu; otherwise the search bar
            // carries the menu.
            val frgMenu = if (isSplitScreenActive()) {
                toolbar?.menu?.clear()
                toolbar?.inflateMenu(R.menu.tour_planner_menu)
                toolbar?.setOnMenuItemClickListener { item ->
                    onMenuItemClick(item)
                }

                toolbar?.menu
            } else {
                searchFragment?.setMenuResource(R.menu.tour_planner_menu)
                searchFragment?.actionMenu
            }

            frgMenu?.findItem(R.id.button_import_gpx_track)?.isVisible = true
            // Reset shows once any segment exists, and reverse only when the tour has length.
            frgMenu?.findItem(R.id.tour_planner_reset)?.isVisible = tour.path?.segments?.isNotEmpty() == true
            frgMenu?.findItem(R.id.tour_planner_reverse)?.isVisible = distance > 0

            // Insets are refreshed only the first time the profile becomes visible.
            if (elevationProfileView?.visibility != View.VISIBLE) {
                elevationProfileView?.visibility = View.VISIBLE

                insetsProvider?.update()
            }

            elevationProfileView?.bindOoi(
                oax(),
                OAGlide.with(this),
                formatter,
                tour
            )

            // A tour labelled PLAN saves as a draft.
            saveButton?.setText(if (tour.hasLabel(Label.PLAN)) R.string.save_draft else R.string.save)

            val isIdle = viewModel.loadingState().value == MapDataViewModel.LoadingState.IDLE
            saveButton?.isEnabled = (viewModel.hasUnsavedChanges() || viewModel.canBeSaved()) && isIdle
            startTrackingButton?.isEnabled = (viewModel.hasUnsavedChanges() || viewModel.canBeSaved()) && isIdle

            // Each waypoint's markers get its index in the list.
            val waypointsSnippets = viewModel.waypointSnippets().mapIndexed { index, snippet ->
                snippet to MapFeatures.waypointMarkerOverlays(requireContext(), index, snippet)
            }.toMap()
            val segmentsSnippets = tour.path?.segments?.associate { segment ->
                segment to MapFeatures.segmentPlanningOverlays(requireContext(), segment)
            }
            // An imported original trace is drawn as a template overlay under the tour.
            val tracePointsBySegment = tour.path?.original?.let {
                mapOf<OoiDetailed, List<MapFeature>?>(tour to MapFeatures.templateOverlays(it.asGeoJson())).toMutableMap()
            }

            snippetViewModel.setSnippetData(waypointsSnippets)
            snippetViewModel.setSegmentData(segmentsSnippets)
            snippetViewModel.setDetailedData(tracePointsBySegment)

            // When points were passed, the plan grows from them instead of the camera jumping to
            // the tour.
            if (shouldJumpToTour && startPoint == null && endPoint == null) {
                withMapInteraction {
                    it?.moveToDetailed(tour, true)
                }
            }
        } else {
            // With no tour, both parts of the action bar are hidden.
            actionLayoutHelpContainer?.visibility = View.GONE
            actionLayoutButtonContainer?.visibility = View.GONE
        }
    }

    /**
     * Only used outside split screen. The list tab expands the sheet and makes the help text open
     * the planner's help page; the map tab hides the sheet and restores the plain map hint.
     */
    private fun onNavItemSelected(tag: String?, previousTag: String?, animated: Boolean) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }

        if (!isSplitScreenActive()) {
            if (tag == NAV_ITEM_LIST) {
                // A point's card closes with the map, so no card lies over the rows and the panel, hidden under a card, shows.
                hideSnippet(false)

                if (segmentsFragment?.userVisibleHint == false) {
                    segmentsFragment?.userVisibleHint = true
                }

                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_EXPANDED)

                actionLayoutHelpText?.let {
                    it.setText(R.string.tourplanner_help_label_list)

                    it.setCompoundDrawablesWithIntrinsicBounds(
                        null, null,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_info_white_24dp), null
                    )

                    it.setOnClickListener { onHelpClicked() }
                }
            } else {
                if (segmentsFragment?.userVisibleHint == true) {
                    segmentsFragment?.userVisibleHint = false
                }

                bottomSheetBehavior?.setState(BottomSheetBehavior.STATE_HIDDEN)

                // The map hint is reset only when a different text is shown.
                if (actionLayoutHelpText?.text != getString(R.string.tourplanner_help_label_map)) {
                    actionLayoutHelpText?.let {
                        it.setText(R.string.tourplanner_help_label_map)
                        it.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        it.setOnClickListener(null)
                    }
                }
            }
        }
    }

    private fun onHelpClicked() {
        OoiNavigation.showKnowledgePage(this, KnowledgePageFragment.Config(OoiNavigation.HelpPage.ROUTE_PLANNER))
    }

    /**
     * A category that names a MANUAL routing engine switches routing off; any other category tree
     * switches it on. Going through onActionSelected updates the icon and may show the beeline
     * hint, and it also closes the open snippet.
     */
    private fun onCategoryChanged(category: Category?) {
        if (category is CategoryTree) {
            if (category.routing?.categoryName != null &&
                category.routing?.routingEngine?.name == RoutingEngine.MANUAL.name
            ) {
                if (viewModel.isRoutingEnabled()) {
                    onActionSelected(TourPlannerAction.TOGGLE_ROUTING_ENGINE.name)
                }
            } else if (!viewModel.isRoutingEnabled()) {
                onActionSelected(TourPlannerAction.TOGGLE_ROUTING_ENGINE.name)
            }
        }

        // The tool shows the category's icon. Without an icon id or an image view the tool keeps
        // its current icon, and a failed load keeps it too.
        val iconId = category?.icon?.id ?: return

        val imageView = toolsCardView?.findAction(TourPlannerAction.SELECT_CATEGORY.name) as? ImageView ?: return

        OAGlide.with(this)
            .load(OAImage.builder(iconId).build())
            .into(object : CustomViewTarget<ImageView, Drawable>(imageView) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    imageView.setImageDrawable(resource)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                }

                override fun onResourceCleared(placeholder: Drawable?) {
                }
            })
    }

    override fun onLoadingChanged(fragment: SuggestFragment, hasVisibleSnippets: Boolean) {
        searchFragment?.setProgressVisible(hasVisibleSnippets && !fragment.isHidden)
    }

    /**
     * The user is loaded first. No user leads to login; a pro member gets coordinate entry at the
     * last known location; anyone else sees the paywall.
     */
    override fun onEnterCoordinatesPicked(fragment: SuggestFragment, suggestion: EnterCoordinatesSuggestion?) {
        AccountUtils.loadUser(fragment) { user ->
            searchFragment?.collapseIfNeeded()

            navController.selectAndNotify(NAV_ITEM_MAP, true)

            if (user == null) {
                OoiNavigation.showLogin(fragment)
            } else if (user.membership?.isProUser == true) {
                navigator().showModule(
                    CoordinatesEntryFragment.create(
                        CoordinatesEntryFragment.ActionType.TOUR_PLANNER_MAP,
                        LocationHelper.getLastKnownLocation(requireContext())
                    ),
                    null
                )
            } else {
                showDialog(PaywallCarouselDialogFragment.newInstance(), null)
            }
        }
    }

    override fun onSearchSuggestionPicked(fragment: SuggestFragment, suggestion: SearchSuggestion) {
        applySearchQuery(searchFragment, suggestion.title)
    }

    /**
     * A sheet without a segment id changes nothing.
     */
    override fun onWaypointSaved(fragment: EditWaypointSheet, segmentId: String?, title: String, icon: WaypointIcon, description: String?) {
        if (segmentId != null) {
            viewModel.updateWaypoint(segmentId, title, icon, description)
        }
    }

    fun onZoomToContent() {
        val tour = tour
        if (tour != null) {
            withMapInteraction {
                it?.moveToDetailed(tour, true)
            }
        }
    }

    fun applySearchQuery(fragment: SearchFragment?, query: String) {
        onQueryChanged(fragment, query)
    }

    /**
     * Logged-in users save only when a tour is loaded. Others get a dialog whose OK button opens
     * the login in onButtonClick.
     */
    fun saveTour() {
        AccountUtils.checkLoggedIn(this) { loggedIn ->
            if (loggedIn) {
                if (tour != null) {
                    viewModel.save()
                }
            } else {
                showDialog(
                    AlertDialogFragment.builder()
                        .setTitle(resources.getString(R.string.alert_routeplanner_login_before_save_head))
                        .setMessage(resources.getString(R.string.alert_routeplanner_login_before_save_text))
                        .setPositiveButton(getString(R.string.ok)).setNegativeButton(getString(R.string.cancel)).create(),
                    DIALOG_LOGIN_BARRIER_TAG
                )
            }
        }
    }

    /**
     * The login dialog's text depends on whether navigation is enabled, and both versions share
     * the login barrier tag.
     */
    fun startTracking() {
        AccountUtils.checkLoggedIn(this) { loggedIn ->
            if (loggedIn) {
                if (tour != null) {
                    viewModel.startTracking(true, NavigationFeature.isNavigationEnabled(requireContext()))
                }
            } else {
                if (NavigationFeature.isNavigationEnabled(requireContext())) {
                    showDialog(
                        AlertDialogFragment.builder()
                            .setTitle(resources.getString(R.string.alert_routeplanner_login_before_navigate_head))
                            .setMessage(resources.getString(R.string.alert_routeplanner_login_before_navigate_text))
                            .setPositiveButton(getString(R.string.ok)).setNegativeButton(getString(R.string.cancel)).create(),
                        DIALOG_LOGIN_BARRIER_TAG
                    )
                } else {
                    showDialog(
                        AlertDialogFragment.builder()
                            .setTitle(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_head))
                            .setMessage(resources.getString(R.string.alert_routeplanner_login_before_starttemplate_text))
                            .setPositiveButton(getString(R.string.ok)).setNegativeButton(getString(R.string.cancel)).create(),
                        DIALOG_LOGIN_BARRIER_TAG
                    )
                }
            }
        }
    }

    override fun onQueryChanged(fragment: SearchFragment?, query: String) {
        suggestFragment?.onQueryChanged(query)
    }

    fun hasOwnSearchBar(): Boolean {
        return true
    }

    override fun onAddSegmentClick(fragment: WayPointsFragment) {
        navController?.selectAndNotify(NAV_ITEM_MAP, true)
    }

    override fun onWaypointDeleted(fragment: EditWaypointSheet, segmentId: String) {
        viewModel.deleteWaypoint(segmentId)
    }

    /**
     * A missing argument or missing arguments count as shared.
     */
    fun usesSharedViewModelOwner(): Boolean {
        return arguments?.getBoolean(ARG_KEY_USE_SHARED_VIEW_MODEL_OWNER, true) ?: true
    }

    override fun getDefaultTag(): String {
        return NAV_ITEM_MAP
    }

    /**
     * Return a key which can access the last known bounding box that was used on this fragment.
     */
    fun boundingBoxCacheKey(): String {
        // An empty plan shares a common cache key; a plan with segments uses the class name.
        return if (hasEmptyPlan) CACHE_KEY_BOUNDING_BOX else TourPlannerModuleFragment::class.java.name
    }

    private fun isFullscreenMap() = mapHost?.isMapReady == true

    private fun isOverlayShown() = childFragmentManager.findFragmentById(R.id.fragment_container_sub_module) != null

    private fun hasParentModule() = parentFragment is MapModuleFragment

    companion object {

        /**
         * The key returned by boundingBoxCacheKey while the plan is empty.
         */
        private const val CACHE_KEY_BOUNDING_BOX = "bounding_box"
        private const val ARG_KEY_MODULE_TITLE_ID = "module_title_id"

        private const val ARG_KEY_OOI_ID = "ooi_id"

        private const val ARG_KEY_TEMPLATE_TOUR_ID = "template_tour_id"

        private const val ARG_KEY_TEMPLATE_TOUR_SHARE_TOKEN = "template_tour_share_token"

        /**
         * Also written by onButtonClick when the user starts a new plan from passed points.
         */
        private const val ARG_KEY_START_POINT = "start_point" // type: ApiLocationWrapper

        private const val ARG_KEY_END_POINT = "end_point" // type: ApiLocationWrapper

        private const val ARG_KEY_USE_SHARED_VIEW_MODEL_OWNER = "use_shared_view_model_owner"

        private const val ARG_KEY_FOR_3D_FLIGHT_CREATION = "for_3d_flight_creation"

        /**
         * A bundle that onCreate merges into the top-level arguments.
         */
        private const val ARG_KEY_INTENT_DATA = "intent_data"

        private const val ARG_KEY_SHOW_EXIT_DIALOG = "show_exit_dialog"

        private const val REQUEST_KEY_SELECTED_LOCATION_FOR_SEGMENT = "selected_location_for_segment"

        private const val REQUEST_KEY_SELECTED_LOCATION_FOR_MAP = "selected_location_for_map"

        private const val SEARCH_FRAGMENT_TAG = "search_fragment"

        private const val WAY_POINTS_FRAGMENT_TAG = "way_points_fragment"

        private const val SUGGEST_FRAGMENT_TAG = "suggest_fragment"

        private const val SUGGEST_PICKER_FRAGMENT_TAG = "suggest_picker_fragment"

        private const val WAYPOINT_BOTTOM_SHEET_TAG = "waypoint_bottom_sheet"

        private const val ELEVATION_PROFILE_MARKER_TAG = "elevation_profile_marker"

        private const val NAV_ITEM_LIST = "item_list"

        private const val NAV_ITEM_MAP = "navigation_item_map"

        private const val SAVED_STATE_HAS_EMPTY_PLAN = "state_has_empty_plan"

        private const val SAVED_STATE_AUTO_ENABLED_ALERTS_LAYER = "auto_enabled_alerts_layer"

        // Names of dialogs
        private const val DIALOG_EXIT = "exit_dialog"

        private const val DIALOG_CONTINUE_EDITING_OTHER_ENTRY = "continue_editing_other_entry_dialog"

        private const val DIALOG_SEGMENT_OPTIONS_TAG = "tour_planner_segment_options"

        private const val DIALOG_FIRST_LAUNCH = "tour_planner_first_launch"

        /**
         * The settings key that stores whether the first-launch hint may still show;
         * DIALOG_FIRST_LAUNCH is only that dialog's tag.
         */
        private const val DIALOG_TOUR_PLANNER_FIRST_LAUNCH_SETTING = "tour_planner_first_launch_dialog"

        private const val DIALOG_LOGIN_BARRIER_TAG = "tour_planner_login_barrier"

        private const val DIALOG_START_TRACKING_TAG = "tour_planner_start_tracking"

        private const val DIALOG_BEELINE_ENABLED_TAG = "tour_planner_beeline_enabled"

        private const val DIALOG_TOUR_PLANNER_BEELINE_ENABLE_TAG = "tour_planner_beeline_enable_dialog"

        private const val DIALOG_GPX_IMPORT_PROGRESS_TAG = "gpx_import_progress_dialog"

        /**
         * When no tour id is given, the planner defaults to the shared view model owner, so
         * editing a given tour uses its own store unless asked otherwise. Null values are left out
         * of the arguments.
         */
        fun create(
            ooiId: String?,
            templateTourId: String?,
            templateTourShareToken: String?,
            startLocation: ApiLocation?,
            endLocation: ApiLocation?,
            useSharedViewModelOwner: Boolean = ooiId == null,
            isForFlightCreation: Boolean = false,
        ): TourPlannerModuleFragment {
            val fragment = TourPlannerModuleFragment()

            val args = Bundle().apply {
                putInt(ARG_KEY_MODULE_TITLE_ID, R.string.tourplanner)

                ooiId?.let { putString(ARG_KEY_OOI_ID, it) }
                templateTourId?.let { putString(ARG_KEY_TEMPLATE_TOUR_ID, it) }
                startLocation?.let { putParcelable(ARG_KEY_START_POINT, ApiLocationWrapper(it)) }
                endLocation?.let { putParcelable(ARG_KEY_END_POINT, ApiLocationWrapper(it)) }
                templateTourShareToken?.let { putString(ARG_KEY_TEMPLATE_TOUR_SHARE_TOKEN, it) }
                putBoolean(ARG_KEY_USE_SHARED_VIEW_MODEL_OWNER, useSharedViewModelOwner)
                putBoolean(ARG_KEY_FOR_3D_FLIGHT_CREATION, isForFlightCreation)
            }
            fragment.arguments = args

            return fragment
        }

        @JvmStatic
        fun newInstance(): TourPlannerModuleFragment {
            return create(null, null, null, null, null, true)
        }

        @JvmStatic
        fun newInstanceWithLocations(startLocation: ApiLocation?, endLocation: ApiLocation?): TourPlannerModuleFragment {
            return create(null, null, null, startLocation, endLocation, true)
        }

        @JvmStatic
        fun newInstanceForTour(tourId: String, useSharedViewModelOwner: Boolean): TourPlannerModuleFragment {
            return create(tourId, null, null, null, null, useSharedViewModelOwner)
        }

        @JvmStatic
        fun newInstanceForTemplate(templateTourId: String, templateTourShareToken: String?): TourPlannerModuleFragment {
            // Same as newInstanceForTemplateTour without flight creation.
            return newInstanceForTemplateTour(templateTourId, templateTourShareToken)
        }

        @JvmStatic
        fun newInstanceForTemplateTour(
            templateTourId: String,
            templateTourShareToken: String?,
            isForFlightCreation: Boolean = false
        ): TourPlannerModuleFragment {
            // Template planners never share the view model owner.
            return create(null, templateTourId, templateTourShareToken, null, null, false, isForFlightCreation)
        }
    }
}
