/*
 * Hosts a screen where the user types a location in one of several coordinate notations, then
 * either follows a map interaction to a snippet screen or returns the location as a fragment
 * result. onCreate reads the action type and optional preset location from saved state or
 * arguments, and onCreateView builds the toolbar, action button and row container.
 * onActivityCreated then observes the view model: grid names add one row per known notation,
 * formatted values fill those rows, and a converted What3Words point is routed into
 * onCoordinatesEntered. Rows call back through the listener methods, which track the focused and
 * blurred row types so that switching notation asks before earlier input is discarded.
 */
package com.zendelix.showcase.modules

import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.ooi.CoordinatesItem
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.ConnectivityUtils
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapBoxFragment
import app.action.KnowledgePageFragment
import app.coordinates.CoordinateEntryRow
import app.coordinates.DdRowView
import app.coordinates.DmsRowView
import app.coordinates.BritishRowView
import app.coordinates.OsiGridRowView
import app.coordinates.SwissRowView
import app.coordinates.UtmRowView
import app.coordinates.W3wRowView
import app.dialog2.AlertDialogFragment
import androidx.core.view.children
import app.extensions.toApiLocation
import app.format2.CoordinateFormatter
import app.format2.FormatterFactory
import app.geo.ElevationCalculator
import app.log.SnippetFactory
import app.menu.OoiNavigation
import org.locationtech.proj4j.ProjCoordinate
import app.view.inflate.LayoutHolder
import app.viewmodel.CoordinateConverterViewModel
import de.geomobile.tourinfo.R
import java.util.Locale

/**
 * Implements the row listener so every added row reports back here, and the dialog button listener
 * so the notation-change confirmation returns to onButtonClick.
 */
class CoordinatesEntryFragment : MapModuleFragment(),
    CoordinateEntryRow.CoordinateEntryListener,
    AlertDialogFragment.ButtonClickListener {

    companion object {
        private const val ARG_TYPE = "action_type"
        private const val ARG_LOCATION = "location"

        /**
         * Dialog tag that onButtonClick checks for; the other alerts are shown with a null tag and
         * are ignored there.
         */
        private const val KEY_COORDINATE_CHANGED = "coordinates_changed_dialog"
        /**
         * Request key for setFragmentResult when the type is TOUR_PLANNER_MAP; a receiver must
         * listen on this exact string.
         */
        private const val KEY_SELECTED_LOCATION_FOR_MAP = "selected_location_for_map"
        private const val KEY_SELECTED_LOCATION_FOR_SEGMENT = "selected_location_for_segment"

        /**
         * Creates a new instance of the fragment with the given type and location.
         *
         * @param type of action the fragment performs.
         * @param location to preset the fragment with.
         */
        @JvmStatic
        fun create(type: ActionType, location: Location?): CoordinatesEntryFragment {
            val bundle = Bundle()
            // Stored as the enum name and read back with valueOf in onCreate, so the stored name
            // must match a constant.
            bundle.putString(ARG_TYPE, type.name)
            // A null location is passed straight to BundleUtils; onCreate reads it back with
            // getApiLocation under the same key.
            BundleUtils.put(bundle, ARG_LOCATION, location?.toApiLocation())
            return CoordinatesEntryFragment().apply {
                arguments = bundle
            }
        }
    }

    /**
     * What happens with the coordinates the user entered
     */
    enum class ActionType {
        /**
         * Show the entered coordinates on the map
         */
        SHOW_ON_MAP,

        /**
         * Return the entered location to the Tour Planner Map
         */
        TOUR_PLANNER_MAP,

        /**
         * Return the entered location to a Tour Planner Map Segment
         */
        TOUR_PLANNER_SEGMENT
    }

    // Argument
    private var actionType: ActionType? = null
    /**
     * Preset location: when set, the grid-name observer formats it into the rows and the
     * formatted-values observer passes it to convertCoordinate.
     */
    private var location: ApiLocation? = null

    // ViewModel for getting data
    private lateinit var viewModel: CoordinateConverterViewModel
    /**
     * Created in onCreate with Locale.US whatever the device locale; setCoordinates receives the
     * preset latitude and longitude.
     */
    private lateinit var formatter: CoordinateFormatter

    // Views
    private var coordinatesList: ViewGroup? = null
    private var actionButton: StandardButton? = null
    private var loadingState: LoadingStateView? = null

    // Temp Holder Values
    private var focusedType: String? = null
    /**
     * Type of the row that last lost focus; when it differs from a newly focused row, a
     * confirmation dialog is shown, and it is reset to null once that dialog is answered.
     */
    private var unFocusedType: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_coordinates_entry_module, inflater, container)

        // Set and init ui of the Fragment
        holder.findView<Toolbar>(R.id.toolbar).apply {
            setupToolbarWithDefaults(this)
            title = getString(R.string.coordinates)
        }

        // Setup the Standard Action Button
        actionButton = holder.findView(R.id.standard_action_button)
        loadingState = holder.findView(R.id.loading_indicator)

        // Init info text
        val infoText = holder.findView<TextView>(R.id.info_text)

        // Set the label of the action button and info text
        when (actionType) {
            // Both tour planner types share the Done wording because the location goes back to the
            // caller instead of being shown.
            ActionType.SHOW_ON_MAP -> {
                actionButton?.text = getString(R.string.coordinates_showonmap)
                infoText?.text = getString(R.string.coordinates_enter_showmap)
            }
            else -> {
                actionButton?.text = getString(R.string.done)
                infoText?.text = getString(R.string.coordinates_enter_done)
            }
        }

        // Stays disabled until a row reports itself valid through onRowValidityChanged.
        actionButton?.isEnabled = false

        actionButton?.setOnClickListener {
            onActionButtonClick(it)
        }

        // Set on click listener to help page
        holder.findView<ImageView>(R.id.info_icon)?.setOnClickListener {
            onInfoIconClick(it)
        }

        // Get the coordinates container
        coordinatesList = holder.findView(R.id.coordinates_list)

        return holder.root.also { markInitialized(it) }
    }

    /**
     * Handles the coordinate only after the map host reports an interaction for a SHOW_ON_MAP
     * entry. ProjCoordinate carries longitude in x and latitude in y, as the W3W observer builds
     * it, so y is passed first.
     */
    private fun onMapInteraction(projCoordinate: ProjCoordinate, mapInteraction: MapBoxFragment.MapInteraction) {

        // Check if the location is in the project region
        val isInInProjectRegion = ElevationCalculator.isInProjectRegion(
            requireContext(),
            ApiLocation(projCoordinate.y, projCoordinate.x)
        )

        // When the check returns true, an untagged alert with only a Close button is shown and the
        // screen stays open.
        if (isInInProjectRegion) {
            showDialog(
                AlertDialogFragment.FACTORY.newBuilder()
                    .message(getString(R.string.alert_not_in_project_region))
                    .positiveButton(getString(R.string.close))
                    .build(),
                null
            )
            return
        }

        // Close the module
        host.closeScreen()

        // The screen is closed first, then the snippet activity starts with a snippet built from
        // the entered location.
        startActivity(
            AppNavigation.snippetIntent(
                requireContext(), SnippetFactory.fromLocation(
                    requireContext(),
                    ApiLocation(projCoordinate.y, projCoordinate.x)
                )
            )
        )
    }

    private fun onActionButtonClick(view: View?) {
        // Only the focused row is submitted; with no focused row the click does nothing. Entered
        // coordinates come back through onCoordinatesEntered.
        focusedType?.let { findRow(it)?.submitCoordinate() }
    }

    private fun onInfoIconClick(view: View) {
        OoiNavigation.showKnowledgePages(
            this,
            listOf(KnowledgePageFragment.Config(OoiNavigation.HelpPage.COORDINATES)),
        )
    }

    /**
     * Called both by rows and by the What3Words point observer, always with x as longitude and y
     * as latitude.
     */
    override fun onCoordinatesEntered(projCoordinate: ProjCoordinate) {
        when (actionType) {
            // Nothing is shown yet: a listener is registered on the map host and the coordinate is
            // handled on the next non-null interaction. If the task builder or map host is null,
            // no listener is registered.
            ActionType.SHOW_ON_MAP -> host.createTaskBuilder()?.mapHost?.addInteractionListener { mapInteraction ->
                mapInteraction?.let { onMapInteraction(projCoordinate, it) }
            }
            else -> {
                // Check if the location is in the project region
                val isInInProjectRegion = ElevationCalculator.isInProjectRegion(
                    requireContext(),
                    ApiLocation(projCoordinate.y, projCoordinate.x)
                )

                // Same region check and alert as onMapInteraction; when it triggers, no result is
                // set and the screen stays open.
                if (isInInProjectRegion) {
                    showDialog(
                        AlertDialogFragment.FACTORY.newBuilder()
                            .message(getString(R.string.alert_not_in_project_region))
                            .positiveButton(getString(R.string.close))
                            .build(),
                        null
                    )
                    return
                }

                // Every type reaching this branch other than TOUR_PLANNER_MAP, that is
                // TOUR_PLANNER_SEGMENT, uses the segment key.
                val requestKey = if (actionType == ActionType.TOUR_PLANNER_MAP) KEY_SELECTED_LOCATION_FOR_MAP
                else KEY_SELECTED_LOCATION_FOR_SEGMENT

                // The bundle holds the location under ARG_LOCATION, the same key the arguments
                // use.
                setFragmentResult(
                    requestKey,
                    Bundle().apply {
                        BundleUtils.put(this, ARG_LOCATION, ApiLocation(projCoordinate.y, projCoordinate.x))
                    }
                )

                // Close the module
                host.closeScreen()
            }
        }
    }

    /**
     * Reacts only to the notation-change dialog; answers to the untagged alerts fall through
     * unchanged.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
        // Check if coordinates were changed in another mode
        if (fragment.tag == KEY_COORDINATE_CHANGED) {
            // Change resets the blurred row and focuses the new one; Cancel keeps both rows and
            // returns focus to the blurred one. Example: after typing in the DD row and tapping
            // the UTM row, Change clears DD and focuses UTM's first empty field.
            if (button == DialogInterface.BUTTON_POSITIVE) {
                // Reset the previously edited row and focus the newly selected row
                unFocusedType?.let { findRow(it)?.resetCoordinates(it) }
                focusedType?.let { findRow(it)?.focusFirstEmptyField(it) }
            } else {
                // Return focus to the previously edited row
                unFocusedType?.let { findRow(it)?.focusFirstEmptyField(it) }
            }
            // Cleared after either answer, so the next focus change prompts only after another row
            // blurs.
            unFocusedType = null
        }
    }

    /**
     * focusedType is updated before the dialog, so onButtonClick already sees the new row as
     * focused.
     */
    override fun onFocusRequested(focusedType: String) {
        this.focusedType = focusedType

        // Check if user changed mode and has unfocused rows
        if (unFocusedType != null && unFocusedType != focusedType) {
            // The dialog cannot be dismissed by cancelling, so the user picks Change or cancel,
            // and onButtonClick then acts on that choice.
            showDialog(
                AlertDialogFragment.FACTORY.newBuilder()
                    .title(getString(R.string.coordinates_changeCoordHeader))
                    .message(getString(R.string.coordinates_changeCoordWarning))
                    .positiveButton(getString(R.string.Change))
                    .negativeButton(getString(R.string.cancel))
                    .cancelable(false)
                    .build(),
                KEY_COORDINATE_CHANGED
            )
        } else {
            // No blurred row, or the same row again: just highlight it without asking.
            findRow(focusedType)?.setHighlighted(true)
        }
    }

    /**
     * Runs from the grid-name observer; each name adds at most one row in list order and unknown
     * names are skipped. A repeated name adds a second row of that type, and findRow then reaches
     * only the first.
     */
    private fun addConverterRows(gridNames: List<String>) {
        // Grid names have arrived, so the busy indicator set in onActivityCreated is cleared.
        loadingState?.state = LoadingStateView.State.IDLE
        gridNames.forEach { gridName ->
            when(gridName) {
                CoordinatesItem.Type.DD.mRawValue -> addRow(::DdRowView)
                CoordinatesItem.Type.DMS.mRawValue -> addRow(::DmsRowView)
                CoordinatesItem.Type.UTM.mRawValue -> addRow(::UtmRowView)
                "osigrid" -> addRow(::OsiGridRowView)
                "british" -> addRow(::BritishRowView)
                "swiss" -> addRow(::SwissRowView)
                CoordinatesItem.Type.W3W.mRawValue -> addRow(::W3wRowView)
            }
        }
    }

    /**
     * Takes a view constructor reference such as ::DdRowView; before onCreateView sets the
     * container, no row is built.
     */
    private fun addRow(createRow: (Context) -> CoordinateEntryRow) {
        coordinatesList?.let {
            val row = createRow(requireContext())
            // Registers this fragment so the row's callbacks reach the listener methods here.
            row.setConversionListener(this)
            it.addView(row)
        }
    }

    /**
     * Passes the What3Words text to suggestW3w only when a network is available; otherwise a short
     * toast is shown and nothing is requested.
     */
    override fun onRowCleared(coordinateW3W: String) {
        if (ConnectivityUtils.isNetworkAvailable(requireContext())) {
            viewModel.suggestW3w(coordinateW3W)
        } else {
            Toast.makeText(context, R.string.no_internet_connect, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Each row takes the first pair whose first item equals its type and gets the pair's second
     * item, which may be null. Example: pairs (A, "1") and (B, null) set row A to "1" and row B to
     * null.
     */
    private fun updateRowValues(coordinates: List<Pair<String, String?>>?) {
        coordinatesList?.let { container ->
            (0 until container.childCount).forEach { index ->
                val row = container.getChildAt(index)
                // Every child is cast to CoordinateEntryRow. Rows with no matching pair keep
                // their value, and a null list updates nothing.
                coordinates?.find { pair ->
                    (row as CoordinateEntryRow).type == pair.first
                }?.let { (_, coordinate) ->
                    (row as CoordinateEntryRow).onRowUpdated(coordinate, true)
                }
            }
        }
    }

    /**
     * Only the first W3wRowView receives the text; with no such row nothing happens.
     */
    private fun updateW3wRow(w3wText: String?) {
        coordinatesList?.children?.find {
            it is W3wRowView
        }?.let {
            (it as W3wRowView).onRowUpdated(w3wText, true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the same view model instance is returned while the
        // fragment's owner keeps it.
        viewModel = ViewModelProvider(this).get(CoordinateConverterViewModel::class.java)

        formatter = FormatterFactory.create(requireContext(), Locale.US).createCoordinateFormatter()

        // Saved state takes precedence over arguments, and onSaveInstanceState writes the same two
        // keys. A missing type falls back to SHOW_ON_MAP; a name matching no constant makes
        // valueOf throw.
        val bundle = savedInstanceState ?: arguments
        val actionType = bundle?.getString(ARG_TYPE) ?: ActionType.SHOW_ON_MAP.name
        this.actionType = ActionType.valueOf(actionType)

        this.location = BundleUtils.getApiLocation(bundle, ARG_LOCATION)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null type is not written, so a restore falls back to SHOW_ON_MAP.
        actionType?.let { outState.putString(ARG_TYPE, it.name) }
        BundleUtils.put(outState, ARG_LOCATION, location)
    }

    /**
     * Observers are registered after onCreateView, so the row container and loading view exist
     * when data arrives.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Set the loading state to busy
        loadingState?.state = LoadingStateView.State.BUSY

        // Observe the coordinate grid names
        viewModel.getCoordinateGridNames().observe(lifecycleOwner) { gridList ->
            addConverterRows(gridList)
            // With a preset location, the rows just added are filled by formatting that location
            // for every grid name.
            location?.let {
                viewModel.formatCoordinates(gridList, formatter.setCoordinates(it.latitude, it.longitude))
            }
        }

        // Observe the converted coordinates data
        viewModel.formattedCoordinates.observe(lifecycleOwner) { listCoordinates ->
            updateRowValues(listCoordinates)
            // Each delivery of formatted values also passes the preset location to
            // convertCoordinate.
            location?.let {
                viewModel.convertCoordinate(it)
            }
        }

        // Observe W3W text
        viewModel.w3wText.observe(lifecycleOwner) { w3wText ->
            updateW3wRow(w3wText)
        }

        // Observe the W3W conversion Point
        viewModel.convertedPoint.observe(lifecycleOwner) { convertedPoint ->
            // A null point means the What3Words address could not be converted
            if (convertedPoint == null) {
                coordinatesList?.children?.find {
                    it is W3wRowView
                }?.let {
                    (it as CoordinateEntryRow).showError(getString(R.string.coordinates_invalidcoordinate))
                }
                // Stops here so an address that could not be converted never reaches
                // onCoordinatesEntered.
                return@observe
            }
            // Wrapped as x = longitude and y = latitude, the order onCoordinatesEntered reads.
            onCoordinatesEntered(ProjCoordinate(convertedPoint.longitude, convertedPoint.latitude))
        }
    }

    override fun onRowValidityChanged(type: String, isValid: Boolean) {
        // Follows the latest report from any row, so a valid report enables the button even if
        // another row reported invalid earlier.
        actionButton?.isEnabled = isValid
    }

    override fun onRowBlurred(unFocusedType: String) {
        // Only recorded here; the prompt happens when onFocusRequested sees a different type.
        this.unFocusedType = unFocusedType
    }

    /**
     * Find the row by type.
     *
     * @param type is compared to the row type to find the correct row.
     *
     * @return CoordinateEntryRow if found, null if not.
     */
    private fun findRow(type: String): CoordinateEntryRow? {
        // Every child is cast to CoordinateEntryRow. Only the first row with a matching type is
        // returned.
        return coordinatesList?.children?.find {
            (it as CoordinateEntryRow).type == type
        } as CoordinateEntryRow?
    }
}
