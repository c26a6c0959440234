/*
 * Lets the user pick one point on a map by tapping it, by accepting a snippet callout, or by
 * choosing a search result, and passes the point to a delegate callback. onActivityCreated reads
 * the arguments built by create(), starts picking in GeoJsonEditViewModel and observes its
 * GeoJson. Each emitted value goes through onChanged, which updates the undo/redo icons, the help
 * and button panels, the save button and the map snippets. Search and suggest child fragments are
 * added once in onCreateView and are shown or hidden through the child back stack under the name
 * "suggest_fragment". onButtonClick tells dialogs apart by their tags.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.geojson.Point
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.settings.DialogSettings
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.util.DimensionUtils
import app.extensions.isFragmentUsable
import app.extensions.toApiLocation
import app.format.FormattedText
import app.format2.FormatterFactory
import app.geo.bounds.MapFeatures
import app.view.inflate.LayoutHolder
import app.search.SearchFragment
import app.search.SuggestFragment
import app.util.BackStackListener
import app.log.VibrationHelper
import app.log.ViewHelpers
import app.viewmodel.GeoJsonEditViewModel
import app.viewmodel.SnippetViewModel

/**
 * Implements Observer<GeoJson> so the fragment itself can be passed as the observer of the view
 * model's LiveData, which makes onChanged the single entry point for geometry updates.
 */
class GeometryPickerFragment :
    MapNavigationFragment(),
    SearchFragment.SearchListener,
    SuggestFragment.SuggestFragmentListener,
    ToolsCardView.ActionListener,
    Observer<GeoJson> {

    /**
     * Travels through the arguments bundle as a Serializable. Every `when (pickerType)` below has
     * an else branch that does nothing, so a new constant would be ignored by map taps, snippet
     * routes and snippet building until it is handled there.
     */
    enum class PickerType {
        POINT
    }

    /**
     * Called from submitResult with the current GeoJson just before handleBack runs.
     */
    interface PickerCallback {
        fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson)
    }

    /**
     * Constant names match the tags "UNDO" and "REDO" given to the tool icons in onCreateView, so
     * parse can map a tag back to an action.
     */
    private enum class ToolAction {
        UNDO,
        REDO;

        companion object {
            /**
             * valueOf matches exact constant names only, so "UNDO" gives UNDO, while "undo" or ""
             * give null, which onActionSelected ignores.
             */
            fun parse(name: String): ToolAction? {
                try {
                    return valueOf(name)
                } catch (ignored: IllegalArgumentException) {
                }

                return null
            }
        }
    }

    /**
     * Null until onActivityCreated reads it from the arguments; before then every pickerType
     * branch falls through to else.
     */
    private var pickerType: PickerType? = null

    /**
     * Assigned in onCreate; reading it earlier, for example from onChanged or getSnippetViewFor,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: GeoJsonEditViewModel

    /**
     * Last geometry received in onChanged; while it is null, submitResult does nothing.
     */
    private var geoJson: GeoJson? = null
    private var dialogSettings: DialogSettings? = null

    /**
     * Read only in submitResult. If it is null, no result is delivered, but handleBack still runs.
     */
    @BaseFragment.Delegate
    private var callback: PickerCallback? = null

    /**
     * Either created or looked up again by tag in onCreateView; every use is null-safe.
     */
    private var searchFragment: SearchFragment? = null
    private var suggestFragment: SuggestFragment? = null

    /**
     * Views found in the inflated layout; each may be null if the layout lacks the id, and all
     * uses are null-safe.
     */
    private var toolsCardView: ToolsCardView? = null
    private var actionLayout: View? = null
    private var helpContainer: View? = null
    private var buttonContainer: View? = null
    private var saveButton: View? = null

    override val isPaddingSuppressed = true

    /**
     * The parent gets the first chance to handle back. Only if it declines is the discard dialog
     * tried, and that dialog appears only when a valid geometry exists, so with nothing picked the
     * press passes through.
     */
    override fun handleBackPress(): Boolean {
        var consumed = super.handleBackPress()

        if (!consumed && showDiscardDialog()) {
            consumed = true
        }

        return consumed
    }

    /**
     * Rebuilds the map options from the parent's options and animates the action layout and the
     * tools card to match. The bottom inset grows by the action layout height only while no
     * snippet is shown; for example, a 120 px layout on a 50 px inset gives 170. Because
     * isSplitScreenActive returns false here, that height always comes from the dimension
     * resource.
     */
    override fun createMapConfig(): SpeedDialOptions {
        val builder = super.createMapConfig().toBuilder()

        val splitScreenActive = isSplitScreenActive()
        val actionLayoutHeight =
            if (!splitScreenActive) context?.resources?.getDimensionPixelSize(R.dimen.tour_planner_action_layout_height) ?: 0 else 0

        val snippetShown = isSnippetShown
        val mapReady = mapHost?.isMapReady == true

        builder
            .setInsetBottom(if (snippetShown) builder.insetBottom else actionLayoutHeight + builder.insetBottom)
            .setCompassVisibility(View.VISIBLE)
            .setStickyTop(false)
            .setOverlay(true)

        val suggestFragmentVisible = suggestFragment?.isHidden == false

        // measuredHeight is 0 before the first layout pass; the 30 dp fallback applies only when
        // the help container is missing altogether.
        val helpHeight = helpContainer?.measuredHeight ?: DimensionUtils.dpToPx(requireContext(), 30.0f)
        val undoRedoHeight = toolsCardView?.measuredHeight ?: 0

        actionLayout?.also {
            it.animate().cancel()

            val layoutHeight = it.measuredHeight.toFloat()

            // The action layout is opaque at its rest position only when no snippet is shown and
            // the map is not ready. In every other case it fades out and is shifted down by its
            // own measured height.
            val alpha = if (!snippetShown) (if (!mapReady) 1.0f else 0.0f) else 0.0f
            val translation = if (!snippetShown) (if (!mapReady) 0.0f else layoutHeight) else layoutHeight

            it.animate()?.alpha(alpha)?.translationY(translation)?.start()
        }

        val alpha: Float
        val translation: Float
        val translationY: Float

        // Once the map is ready, the tools card is transparent at offset zero. Otherwise it is
        // opaque only when neither a snippet nor the suggestion list is visible.
        if (mapReady) {
            alpha = 0.0f
            translation = 0.0f
            translationY = 0.0f
        } else {
            alpha = if (!snippetShown && !suggestFragmentVisible) 1.0f else 0.0f
            // Lifts the card above the bottom UI. As a bottom bar item it uses help height minus
            // half the tool height; for example, 90 - 48/2 gives 66 px. The division is on
            // integers, so an odd height of 47 contributes 23.
            translation = if (isBottomBarItem) {
                (helpHeight - undoRedoHeight / 2).toFloat()
            } else {
                builder.insetBottom.toFloat()
            }
            // This value is applied below as the horizontal translation: half the start inset.
            translationY = builder.insetStart / 2f
        }

        toolsCardView?.also {
            // The card takes clicks only when fully opaque, so a faded card ignores taps.
            it.isClickable = alpha == 1.0f

            it.animate().cancel()
            it.animate()
                .alpha(alpha)
                .translationX(translationY)
                .translationY(-translation)
                .start()
        }

        return builder.build()
    }

    /**
     * Builds a callout holding one label per action returned by viewModel.getActions(). The
     * SET_POINT label routes clicks to onSnippetClicked. If there are no actions, the callout
     * comes back empty.
     */
    override fun getSnippetViewFor(fragment: MapFragment, ooiSnippet: OoiSnippet): View? {
        val actions = viewModel.getActions()

        val view = ViewHelpers.createCalloutLayout(requireContext())

        for (action in actions) {
            // A divider goes before every action after the first, so n actions give n - 1
            // dividers.
            if (view.childCount > 0) {
                view.addView(ViewHelpers.createVerticalDivider(requireContext()))
            }

            when (action) {
                GeoJsonEditViewModel.MapAction.SET_POINT -> {
                    val actionView = ViewHelpers.createLabelViewFromResource(requireContext(), R.string.assume).also {
                        it.setOnClickListener { onSnippetClicked(ooiSnippet, it) }
                    }

                    view.addView(actionView)
                }
            }
        }

        return view
    }

    /**
     * With no geometry, neither the callback nor handleBack runs. With one, the callback is
     * notified first and the fragment then navigates back.
     */
    private fun submitResult() {
        geoJson?.let { it ->
            callback?.onGeometryPicked(this@GeometryPickerFragment, it)
            handleBack()
        }
    }

    override fun onChanged(t: GeoJson) {
        // True only when no geometry had been stored before this call. It drives the one-time map
        // focus at the end of this method.
        val geoJsonChanged = geoJson == null && t != null

        geoJson = t

        // Alpha only signals whether undo or redo is possible; it is half for unavailable actions.
        // The view model decides what undo and redo actually do.
        toolsCardView?.findViewByTag("UNDO")?.also {
            it.alpha = if (viewModel.canUndo()) 1.0f else 0.5f
        }

        toolsCardView?.findViewByTag("REDO")?.also {
            it.alpha = if (viewModel.canRedo()) 1.0f else 0.5f
        }

        // The visibility checks make the panels switch only on a transition, so setMenuResource or
        // expand() is not repeated on every emission. A valid geometry shows the buttons and the
        // reset menu; an invalid one shows the help text and expands the search bar.
        if (geoJson?.isValid == true) {
            if (buttonContainer?.visibility == View.GONE) {
                helpContainer?.visibility = View.GONE
                buttonContainer?.visibility = View.VISIBLE
                searchFragment?.apply {
                    setMenuResource(R.menu.geometry_picker_menu)
                }
            }
        } else {
            if (helpContainer?.visibility == View.GONE) {
                helpContainer?.visibility = View.VISIBLE
                buttonContainer?.visibility = View.GONE
                searchFragment?.apply {
                    expand()
                }
            }
        }

        // Saving needs a valid geometry and an IDLE snippet load state. handleConnectionState
        // applies the same rule when the load state changes later.
        saveButton?.isEnabled = viewModel.hasValidGeoJson() && snippetViewModel.getLoadState().value == SnippetViewModel.LoadState.IDLE

        // Pairs each snippet with waypoint marker overlays. For any picker type other than POINT
        // the pair is dropped, so the map would receive an empty set.
        val wpSnippets = viewModel
            .buildSnippets()
            .mapNotNull {
                when (pickerType) {
                    PickerType.POINT -> it to MapFeatures.waypointMarkerOverlays(context, null, it)
                    else -> null
                }
            }.toMap()

        // The map fits the geometry's bbox only on the first emission, so later edits and
        // undo/redo leave the camera where the user put it.
        val focusBox = if (geoJsonChanged) geoJson?.let { return@let it.bbox } else null
        snippetViewModel.setSnippetData(wpSnippets, focusBox)
    }

    /**
     * Vibrates, then, for POINT, replaces the geometry with the tapped coordinate. The view
     * model's observer then calls onChanged. The method returns true for every picker type.
     */
    override fun onMapTapped(fragment: MapFragment, point: LatLng): Boolean {
        VibrationHelper.vibrateLong(requireContext())

        when (pickerType) {
            PickerType.POINT -> {
                val geoJson = Point
                    .builder()
                    .coordinates(point.toApiLocation())
                    .build()

                viewModel.updateGeoJson(geoJson)
            }

            else -> {}
        }

        return true
    }

    /**
     * Returns true when it showed the dialog, so callers stop their own handling. In
     * onButtonClick, "yes" submits the geometry, "no" leaves without a result, and the neutral
     * cancel only dismisses the dialog.
     */
    private fun showDiscardDialog(): Boolean {
        if (viewModel.hasValidGeoJson()) {
            val exitDialog = AlertDialogFragment.FACTORY
                .builder()
                .setMessage(resources.getString(R.string.alert_discard_changes))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .setNeutralButton(getString(R.string.cancel))
                .create()

            showDialog(exitDialog, "exit_dialog")
            return true
        }

        return false
    }

    /**
     * Only the tag "private_zone_first_launch" is recognised. Its message fills the resource text
     * with the private zone radius formatted as a distance.
     */
    private fun showIntroductionAlert(tag: String) {
        if (tag == "private_zone_first_launch") {
            val formattedText = FormattedText.createFromResource(requireContext(), R.string.alert_privacyZones_firstlaunch_text)

            val text = formattedText
                .setValue(
                    FormatterFactory
                        .create(requireContext())
                        .createDistanceFormatter()
                        .formatDistance(
                            resources.getInteger(R.integer.private_zone_radius).toDouble()
                        )
                )
                .build()

            // A null dialogSettings also skips the dialog, because only an explicit true passes.
            if (dialogSettings?.isDialogEnabled("private_zone_first_launch") == true) {
                val dialog = AlertDialogFragment.FACTORY
                    .builder()
                    .setMessage(text)
                    .setTitle(getString(R.string.alert_privacyZones_firstlaunch_title))
                    .setCancelableOnTouchOutside(true)
                    .setPositiveButton(getString(R.string.ok))
                    .setCheckbox(true)
                    .setCheckboxText(getString(R.string.notShowAnymore))
                    .setCancelable(false)
                    .create()

                showDialog(dialog, "private_zone_first_launch")
            }
        }
    }

    /**
     * After the parent handles the route, the route's target point becomes the picked point, as
     * with a map tap but without the vibration.
     */
    override fun onSnippetRouteCreated(
        fragment: MapFragment,
        forSnippet: OoiSnippet,
        fromPoint: LatLng?,
        pointToPick: LatLng
    ) {
        super.onSnippetRouteCreated(fragment, forSnippet, fromPoint, pointToPick)

        when (pickerType) {
            PickerType.POINT -> {
                val geoJson = Point
                    .builder()
                    .coordinates(pointToPick.toApiLocation())
                    .build()

                viewModel.updateGeoJson(geoJson)
            }

            else -> {}
        }
    }

    /**
     * Tags that do not parse to a ToolAction are ignored.
     */
    override fun onActionSelected(actionTag: String) {
        when (ToolAction.parse(actionTag)) {
            ToolAction.UNDO -> viewModel.undo()
            ToolAction.REDO -> viewModel.redo()
            else -> {}
        }
    }

    override fun onButtonClick(alertDialogFragment: AlertDialogFragment, button: Int) {
        // Branches on the tag passed to showDialog, so a new dialog needs the same tag in both
        // places. Unknown tags go to the parent.
        when (alertDialogFragment.tag) {
            "exit_dialog" -> {
                alertDialogFragment.dismiss()

                when (button) {
                    DialogInterface.BUTTON_POSITIVE -> submitResult()
                    DialogInterface.BUTTON_NEGATIVE -> handleBack()
                }
            }

            // reset dialog
            "reset_dialog" -> {
                alertDialogFragment.dismiss()

                if (button == DialogInterface.BUTTON_POSITIVE) {
                    viewModel.clearGeoJson()
                }
            }

            "private_zone_first_launch" ->
                if (alertDialogFragment.isCheckboxChecked()) {
                    dialogSettings?.suppressDialog("private_zone_first_launch")
                }

            else -> super.onButtonClick(alertDialogFragment, button)
        }
    }

    /**
     * Collapses the search bar, selects the map tab, and hands the suggestion to the snippet view
     * model. The resulting load state and focus events are handled by the observers set in
     * onActivityCreated.
     */
    override fun onCoordinatePicked(suggestFragment: SuggestFragment?, coordinatePicked: CoordinateSuggestion) {
        searchFragment?.collapseIfNeeded()
        navController.selectAndNotify("navigation_item_map", true)

        snippetViewModel.addCoordinateSuggestion(coordinatePicked)
    }

    override fun onStateChanged(sender: SearchFragment?, event: SearchFragment.SearchEvent?) {
        // Events are ignored while the fragment is not usable.
        if (!isFragmentUsable(this)) {
            return
        }

        when (event) {
            SearchFragment.SearchEvent.MENU -> {
                // The || short-circuits, so the discard dialog is tried only when the child back
                // stack is empty. Open suggestions are popped first; with an empty stack and no
                // valid geometry, the fragment navigates back.
                if (childFragmentManager.backStackEntryCount != 0 || showDiscardDialog()) {
                    childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                } else {
                    handleBack()
                }
            }

            SearchFragment.SearchEvent.OPEN -> {
                // The query is cleared only when the suggestions are not already on the back
                // stack. Each OPEN adds an entry named "suggest_fragment", which the back stack
                // listener watches.
                suggestFragment?.also {
                    if (childFragmentManager.backStackEntryCount == 0) {
                        it.clearQuery()
                    }

                    childFragmentManager
                        .beginTransaction()
                        .show(it)
                        .addToBackStack("suggest_fragment")
                        .commit()
                }
            }

            SearchFragment.SearchEvent.CLOSE -> {
                suggestFragment?.let { hideFragment(it, "suggest_fragment") }
            }

            else -> {
            }
        }
    }

    /**
     * Same sequence as onCoordinatePicked, but for an OOI suggestion.
     */
    override fun onOoiPicked(suggestFragment: SuggestFragment?, ooiPicked: OoiSuggestion) {
        searchFragment?.collapseIfNeeded()
        navController.selectAndNotify("navigation_item_map", true)

        snippetViewModel.addOoiSuggestion(ooiPicked)
    }

    /**
     * Same sequence as onCoordinatePicked, but for a location suggestion.
     */
    override fun onLocationPicked(suggestFragment: SuggestFragment?, locationPicked: LocationSuggestion) {
        searchFragment?.collapseIfNeeded()
        navController.selectAndNotify("navigation_item_map", true)

        snippetViewModel.addLocationSuggestion(locationPicked)
    }

    override fun onLoadingChanged(suggestFragment: SuggestFragment, isLoading: Boolean) {
        // Progress shows only while loading and while the suggestion list is visible.
        searchFragment?.setProgressVisible(isLoading && !suggestFragment.isHidden)
    }

    /**
     * Choosing manual coordinate entry has no effect in this fragment.
     */
    override fun onEnterCoordinatesPicked(suggestFragment: SuggestFragment?, enterCoordinatesPicked: EnterCoordinatesSuggestion?) {
    }

    override fun onSearchSuggestionPicked(suggestFragment: SuggestFragment?, searchSuggestionPicked: SearchSuggestion) {
        // The suggestion's title becomes the new query for the suggest fragment; the search bar
        // stays open.
        submitSearchText(searchFragment, searchSuggestionPicked.title)
    }

    override fun onQueryChanged(sender: SearchFragment?, query: String?) {
        suggestFragment?.onQueryChanged(query)
    }

    fun submitSearchText(sender: SearchFragment?, query: String?) {
        onQueryChanged(sender, query)
    }

    /**
     * Order matters here. The load state observer is registered first, and pickerType is stored
     * before startPicking, whose observer calls onChanged, which reads pickerType. A missing or
     * wrong picker type throws IllegalArgumentException.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        snippetViewModel.getLoadState().observe(lifecycleOwner) { this.handleConnectionState(it) }

        val pickerType = arguments?.getSerializable(EXTRA_PICKER_TYPE) as? PickerType
            ?: throw IllegalArgumentException("Must not be started without pickerType")
        this.pickerType = pickerType

        viewModel.startPicking(pickerType, arguments)
            .observe(lifecycleOwner, this)

        // An OOI id is optional and its type may be null. A non-null loaded OOI is shown as a
        // one-item detailed list.
        arguments?.getString(EXTRA_OBJECT_ID)?.also { id ->
            val type = arguments?.getSerializable(EXTRA_OBJECT_TYPE) as? OoiType

            viewModel.loadOoi(id, type)
                .observe(lifecycleOwner) {
                    if (it != null) {
                        snippetViewModel.setDetailedList(listOf(it))
                    }
                }
        }

        snippetViewModel.getFocusEvents().observe(lifecycleOwner) {
            val box = it?.box
            val location = it?.location

            // A bounding box takes priority over a location; when both are null, the map is left
            // unchanged.
            withMapInteraction {
                when {
                    box != null -> it?.fitToBox(box)
                    location != null -> it?.moveToApiLocation(location)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to this fragment and created in onCreate, so it exists before
        // onCreateView and onActivityCreated use it.
        viewModel = ViewModelProvider(this).get(GeoJsonEditViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_geometry_picker_module, inflater, container)

        dialogSettings = DialogSettings(requireActivity().applicationContext)

        // These tags must equal the ToolAction names and the findViewByTag lookups in onChanged.
        toolsCardView = holder.findViewById<ToolsCardView>(R.id.tools_card_view)?.also {
            it.addIcon(R.drawable.ic_undo_white_24dp, "UNDO")
            it.addIcon(R.drawable.ic_redo_white_24dp, "REDO")
            it.setActionListener(this)
            it.isClickable = true
        }

        actionLayout = holder.findViewById(R.id.action_layout)

        helpContainer = holder.findViewById<View>(R.id.action_layout_help_container)?.also {
            it.isSelected = true
        }

        buttonContainer = holder.findViewById(R.id.action_layout_button_container)

        saveButton = holder.findViewById<View>(R.id.button_save)?.apply {
            setOnClickListener(::onSaveClicked)
        }

        // After recreation, the child fragments already exist under their tags, so new ones are
        // created only when no search fragment is found.
        var fragment = childFragmentManager.findFragmentByTag("search_fragment")

        searchFragment = fragment as? SearchFragment

        if (searchFragment == null) {
            // Offers every suggestion type except TOUR and SEARCH.
            val suggestions = Suggestion.Type.values().toMutableSet()
            suggestions.remove(Suggestion.Type.TOUR)
            suggestions.remove(Suggestion.Type.SEARCH)

            suggestFragment = SuggestFragment.newInstance(
                SuggestQuery
                    .builder()
                    .types(suggestions)
                    .build(),
                false,
                true,
                false
            )

            searchFragment = SearchFragment.newInstance(getString(R.string.search_placeholder), null, !isBottomBarItem, true, false)

            val searchFragment = this.searchFragment
            val suggestFragment = this.suggestFragment

            // commitNow attaches both fragments synchronously, with suggestions hidden, before the
            // view is returned.
            if (searchFragment != null && suggestFragment != null && isFragmentUsable(this)) {
                childFragmentManager.beginTransaction()
                    .add(R.id.fragment_container_app_bar_start, searchFragment, "search_fragment")
                    .add(R.id.fragment_container_suggest, suggestFragment, "suggest_fragment")
                    .hide(suggestFragment)
                    .commitNow()
            }
        } else {
            // In the restored case the suggest fragment is looked up by tag and stays null if it
            // is missing.
            fragment = childFragmentManager.findFragmentByTag("suggest_fragment")

            suggestFragment = fragment as? SuggestFragment
        }

        // Reacts only to back stack changes named "suggest_fragment". Every change refreshes the
        // insets, and when the stack empties the search bar collapses and its menu is dismissed.
        childFragmentManager.addOnBackStackChangedListener(object : BackStackListener(this@GeometryPickerFragment) {
            override fun onBackStackEvent(event: String, name: String, entryCount: Int, count: Int) {
                insetsProvider?.update()

                if (entryCount == 0) {
                    searchFragment?.collapseIfNeeded()
                    searchFragment?.dismissSearchMenu()
                }
            }
        }.forTag("suggest_fragment"))

        val view: View = holder.root
        markInitialized(view)

        // Refresh the insets once after the first layout pass
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so it runs only once. By then measured heights are known, which
                // createMapConfig reads for its offsets.
                holder.root.viewTreeObserver.removeOnGlobalLayoutListener(this)
                insetsProvider?.update()
            }
        })

        // Only on first creation, so a configuration change does not show the introduction alert
        // again.
        if (savedInstanceState == null) {
            arguments?.getString(EXTRA_INTRODUCTION_ALERT_TAG)?.also {
                showIntroductionAlert(it)
            }
        }

        return view
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        // The reset item comes from the menu set in onChanged once a geometry is valid. A positive
        // answer to "reset_dialog" clears the geometry.
        if (menuItem.itemId == R.id.geometry_picker_reset) {
            val resetDialog = AlertDialogFragment.FACTORY
                .builder()
                .setMessage(getString(R.string.alert_reset_generic))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .create()

            showDialog(resetDialog, "reset_dialog")

            return true
        }

        return false
    }

    /**
     * A null state is treated like ERROR, so it also shows the no-connection toast. In IDLE and
     * ERROR, save follows geometry validity alone; in BUSY it is disabled.
     */
    private fun handleConnectionState(state: SnippetViewModel.LoadState?) {
        when (state) {
            SnippetViewModel.LoadState.IDLE -> {
                searchFragment?.setProgressVisible(false)
                saveButton?.isEnabled = viewModel.hasValidGeoJson()
            }
            SnippetViewModel.LoadState.BUSY -> {
                searchFragment?.setProgressVisible(true)
                saveButton?.isEnabled = false
            }
            SnippetViewModel.LoadState.ERROR, null -> {
                searchFragment?.setProgressVisible(false)
                saveButton?.isEnabled = viewModel.hasValidGeoJson()

                Toast.makeText(context, R.string.no_server_connect, Toast.LENGTH_LONG).show()
            }
            else -> {}
        }
    }

    private fun onSaveClicked(view: View) {
        submitResult()
    }

    /**
     * Two items, list and map. The map tag is the one passed to selectAndNotify and returned by
     * getDefaultTag. The view callbacks do nothing.
     */
    override fun createNavController(): NavItemController {
        val itemList = NavItem(R.string.list, R.drawable.ic_menu_list_group_b_24dp, "item_list")
        val itemMap = NavItem(R.string.map, R.drawable.ic_menu_map_group_b, "navigation_item_map")

        val items = ArrayList<NavItem>()
        items.add(itemList)
        items.add(itemMap)

        return object : NavItemController(items) {
            override fun setClickEnabled(enabled: Boolean) {}
            override fun hideView() {}
            override fun collapseView() {}
            override fun updateView(navItem: NavItem) {}
        }
    }

    override fun getDefaultTag(): String {
        return "navigation_item_map"
    }

    /**
     * Always false, so createMapConfig always reserves the action layout height.
     */
    override fun isSplitScreenActive(): Boolean = false

    /**
     * Clears the current snippet, makes the snippet's coordinate the geometry, and hides the
     * snippet view.
     */
    private fun setPointFromSnippet(ooiSnippet: OoiSnippet, interaction: MapBoxFragment.MapInteraction) {
        snippetViewModel.clearSnippet()

        val point = Point
            .builder()
            .coordinates(ooiSnippet.point)
            .build()

        viewModel.updateGeoJson(point)
        hideSnippet(false)
    }

    private fun onSnippetClicked(ooiSnippet: OoiSnippet, view: View) {
        withMapInteraction {
            // When no map interaction is available, the lambda returns and the point is not set.
            setPointFromSnippet(ooiSnippet, it ?: return@withMapInteraction)
        }
    }

    companion object {
        /**
         * Argument keys shared by create() and onActivityCreated.
         */
        private const val EXTRA_PICKER_TYPE = "picker_type"
        private const val EXTRA_LOCATION = "location"
        private const val EXTRA_OBJECT_ID = "ooi_id"
        private const val EXTRA_OBJECT_TYPE = "ooi_type"
        private const val EXTRA_INTRODUCTION_ALERT_TAG = "introduction_alert_tag"

        /**
         * Defaults to a POINT picker. Optional values are written only when non-null, so absent
         * keys read back as null. A location is stored only for POINT pickers.
         */
        @JvmStatic
        fun create(
            type: PickerType = PickerType.POINT,
            location: ApiLocation? = null,
            ooiId: String? = null,
            ooiType: OoiType? = null,
            introductionAlertTag: String? = null
        ): GeometryPickerFragment {

            val arguments = Bundle().apply {
                putSerializable(EXTRA_PICKER_TYPE, type)

                if (type == PickerType.POINT && location != null) {
                    BundleUtils.put(this, EXTRA_LOCATION, location)
                }

                if (ooiId != null) {
                    putString(EXTRA_OBJECT_ID, ooiId)
                }

                if (ooiType != null) {
                    putSerializable(EXTRA_OBJECT_TYPE, ooiType)
                }

                if (introductionAlertTag != null) {
                    putString(EXTRA_INTRODUCTION_ALERT_TAG, introductionAlertTag)
                }
            }

            return GeometryPickerFragment().apply {
                this.arguments = arguments
            }
        }
    }
}
