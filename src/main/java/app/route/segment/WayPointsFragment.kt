/*
 * Shows the waypoints of a tour being planned as a reorderable list with action buttons, and keeps
 * the map camera in step with whether the list is showing. A TourPlannerViewModel loads the tour
 * as live data, and each non-null tour updates the stored tour, the button visibility and the list
 * contents. List drags and removals and the action buttons go to the view model, while item clicks
 * and clicks on the map placeholder go to the WayPointListener. On phone layouts, showing the list
 * saves the camera and fits the map to the tour, and hiding it animates back to the saved camera.
 * GPX import asks for confirmation when the tour already has segments, then opens a file picker
 * and passes a file whose name ends in .gpx to the view model.
 */
package app.route.segment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import app.dialog2.AlertDialogFragment
import app.extensions.isFragmentUsable
import app.format2.FormatterFactory
import app.geo.bounds.BoundingBoxes
import app.log.ViewHelpers
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapBoxFragment
import de.geomobile.tourinfo.R

/**
 * Optional argument that onActivityCreated passes to loadTour; newInstance leaves it out when the
 * id is null, so loadTour then receives null.
 */
private const val ARG_OOI_ID = "ooi_id"
/**
 * When this argument is true, the view model is scoped to the activity, so other fragments using
 * the activity as owner get the same TourPlannerViewModel instance.
 */
private const val ARG_USE_SHARED_VIEW_MODEL_OWNER = "use_shared_view_model_owner"
/**
 * Tag for the import confirmation dialog; onButtonClick uses it to tell this dialog apart from any
 * other AlertDialogFragment that reports clicks here.
 */
private const val CONFIRM_DIALOG = "confirm_dialog"
/**
 * Request code for the file picker; onActivityResult ignores results carrying any other code.
 */
private const val REQUEST_IMPORT_GPX = 1

class WayPointsFragment : MapModuleFragment(), Observer<Tour?>,
    AlertDialogFragment.ButtonClickListener {

    private lateinit var viewModel: TourPlannerViewModel
    private lateinit var segmentsAdapter: TourPlannerAdapter
    private lateinit var imageLoader: FormatterFactory

    private var mapDummyView: View? = null
    private var scrollContainer: NestedScrollView? = null
    private var recyclerView: RecyclerView? = null
    private var importGpxButton: StandardButton? = null
    private var reverseButton: StandardButton? = null
    private var resetButton: StandardButton? = null
    private var sameWayBackButton: StandardButton? = null
    private var closeLoopButton: StandardButton? = null

    /**
     * Latest non-null tour from the view model; confirmImport and updateButtonVisibility read its
     * segments, and fitBoundsOnMap reads its bounds.
     */
    private var tour: Tour? = null
    /**
     * Set from outside through setRefreshPending and cleared by the next non-null tour, which then
     * fits the map once.
     */
    private var refreshPending = false
    /**
     * Camera target and zoom recorded just before fitting the map to the tour, so hiding the list
     * can return to that view; it is never cleared, so every later hide restores the same camera
     * until the next fit replaces it.
     */
    private var savedCamera: Pair<LatLng, Double>? = null

    /**
     * May stay null; every use goes through a safe call, so item and placeholder clicks do nothing
     * when no listener is set.
     */
    @BaseFragment.Delegate
    private var listener: WayPointListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val shareWithActivity = arguments?.getBoolean(ARG_USE_SHARED_VIEW_MODEL_OWNER, false) ?: false
        // Owner order is the activity when sharing is requested, otherwise the parent fragment,
        // and this fragment only when there is no parent.
        val viewModelStoreOwner: ViewModelStoreOwner =
            if (shareWithActivity) requireActivity() else parentFragment ?: this

        viewModel = ViewModelProvider(viewModelStoreOwner).get(TourPlannerViewModel::class.java)
        imageLoader = FormatterFactory.create(requireContext())
        segmentsAdapter = TourPlannerAdapter()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Observation is tied to getLifecycleOwner(), and every emitted tour arrives in onChanged;
        // null tours are ignored there.
        viewModel.loadTour(arguments?.getString(ARG_OOI_ID)).observe(getLifecycleOwner(), this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            // Returns the list to the top when it is hidden, so it opens at the first waypoint
            // when shown again.
            scrollContainer?.scrollTo(0, 0)
        }
        updateMapCamera(visible = !hidden)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Same handling as onHiddenChanged, for hosts that report visibility through the user
        // visible hint.
        if (!isVisibleToUser) {
            scrollContainer?.scrollTo(0, 0)
        }
        updateMapCamera(visible = isVisibleToUser)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_IMPORT_GPX && resultCode == Activity.RESULT_OK && data != null) {
            // Reads the display name of the chosen document; a missing name, an empty cursor or a
            // missing name column all lead to the error toast.
            data.data?.let { uri ->
                context?.contentResolver?.query(uri, null, null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val name: String? = if (cursor.moveToFirst() && index >= 0) cursor.getString(index) else null
                    // The part after the last dot must equal "gpx" exactly, so "track.gpx" is
                    // imported and "track.GPX" or "track.xml" shows the error.
                    if (name?.split(".")?.lastOrNull() == "gpx") {
                        viewModel.importGpx(uri)
                    } else {
                        // Wrong ending
                        Toast.makeText(requireContext(), R.string.error_file_not_loaded, Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_tour_planner_way_points, inflater, container)

        // On tablet layouts the map placeholder is hidden and updateMapCamera does nothing.
        val hasLandscapeLayout = ViewHelpers.isTabletLayout(requireActivity())

        scrollContainer = layout.findView(R.id.scroll_container)
        val scrollContainerLayoutParams = scrollContainer?.layoutParams
        if (scrollContainerLayoutParams is FrameLayout.LayoutParams) {
            // Phone layouts get an extra 22dp on top of the top bar height.
            scrollContainerLayoutParams.topMargin = if (hasLandscapeLayout) {
                DimensionUtils.topBarHeight(requireContext())
            } else {
                DimensionUtils.topBarHeight(requireContext()) + DimensionUtils.dpToPx(requireContext(), 22f)
            }
            scrollContainer?.layoutParams = scrollContainerLayoutParams
        }

        importGpxButton = layout.findView(R.id.button_import_gpx_track)
        reverseButton = layout.findView(R.id.button_reverse_track)
        resetButton = layout.findView(R.id.button_reset_track)
        sameWayBackButton = layout.findView(R.id.button_same_way_back)
        closeLoopButton = layout.findView(R.id.button_close_loop)
        importGpxButton?.setOnClickListener { onImportButtonClick(it) }
        reverseButton?.setOnClickListener { onReverseButtonClick(it) }
        resetButton?.setOnClickListener { onResetButtonClick(it) }
        sameWayBackButton?.setOnClickListener { onSameWayBackClick(it) }
        closeLoopButton?.setOnClickListener { onCloseLoopClick(it) }

        mapDummyView = layout.findView(R.id.way_point_list_map_dummy)
        mapDummyView?.setOnClickListener { onMapDummyClick(it) }
        if (hasLandscapeLayout) {
            mapDummyView?.visibility = View.GONE
        }

        val recyclerViewContainer = layout.findView<View>(R.id.recycler_view_container)
        val display = context?.resources?.displayMetrics?.heightPixels
        val mapItem = mapDummyView?.layoutParams?.height
        // The minimum height is the screen height minus the top bar and status bar heights; it is
        // only set when the placeholder already has a layout height.
        if (display != null && mapItem != null && recyclerViewContainer != null) {
            recyclerViewContainer.minimumHeight =
                display - DimensionUtils.topBarHeight(requireContext()) - DimensionUtils.statusBarHeight(requireActivity())
        }

        recyclerView = layout.findView(R.id.recycler_view)
        // Scrolling is left to the enclosing NestedScrollView, so the list does not scroll by
        // itself.
        recyclerView?.isNestedScrollingEnabled = false
        recyclerView?.adapter = segmentsAdapter
        // A finished drag reports the old and new adapter positions, and the view model reorders
        // the segments.
        segmentsAdapter.enableDragAndDrop(recyclerView, true) { fromPosition, toPosition ->
            viewModel.moveSegment(fromPosition, toPosition)
        }
        segmentsAdapter.setItemClickListener { position, snippet ->
            listener?.onSegmentClick(this@WayPointsFragment, position, snippet)
        }
        // Removal uses the snippet id, not the position; a null snippet removes nothing.
        segmentsAdapter.setItemRemoveListener { position, snippet ->
            snippet?.let { viewModel.removeSegment(it.id) }
        }

        markInitialized(layout.root)

        return layout.root
    }

    /**
     * Runs on every emission of the loaded tour; the pending refresh is handled after the list is
     * updated so the fit uses the new tour.
     */
    override fun onChanged(tour: Tour?) {
        if (tour != null) {
            this.tour = tour

            // Refresh button visibility for the new tour
            updateButtonVisibility()

            // The list is rebuilt from the view model's snippets, not read directly from the tour
            // passed in.
            segmentsAdapter.setSnippets(viewModel.collectOoiSnippets())
            if (refreshPending) {
                refreshPending = false
                updateMapCamera(visible = true)
            }
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        // Only the positive button of the confirmation dialog continues the import; the negative
        // button just closes it.
        if (fragment.tag == CONFIRM_DIALOG && which == DialogInterface.BUTTON_POSITIVE) {
            launchFilePicker()
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    private fun fitBoundsOnMap(interaction: MapBoxFragment.MapInteraction) {
        // Records the camera before it moves, so restoreSavedCamera can return to this view later.
        savedCamera = interaction.target to interaction.zoom

        tour?.let { currentTour ->
            BoundingBoxes.ofSnippet(currentTour)?.let { bounds ->
                val gap = DimensionUtils.dpToPx(requireContext(), 8f)
                // The fourth padding value is 450dp, while the other three are 8dp.
                val padding = intArrayOf(gap, gap, gap, DimensionUtils.dpToPx(requireContext(), 450f))
                interaction.moveToBoxCurrentZoom(bounds, true, padding, null)
            }
        }
    }

    private fun restoreSavedCamera(camera: Pair<LatLng, Double>, interaction: MapBoxFragment.MapInteraction) {
        val builder = CameraPosition.Builder()
        builder.target(camera.first)
        builder.zoom(camera.second)
        interaction.animateToPosition(builder.build())
    }

    private fun updateMapCamera(visible: Boolean) {
        // Visibility callbacks can arrive before the view exists or after it is gone;
        // isFragmentUsable filters those cases out.
        if (!isFragmentUsable(this)) {
            return
        }
        if (ViewHelpers.isTabletLayout(requireActivity())) {
            return
        }

        if (visible) {
            // Passing no interaction means no map is available, so nothing is saved or moved.
            withMapInteraction { interaction -> interaction?.let { fitBoundsOnMap(it) } }

        } else {
            // Without a saved camera there is nothing to restore, which happens when the list was
            // never shown on a phone layout.
            savedCamera?.let { camera ->
                withMapInteraction { interaction -> interaction?.let { restoreSavedCamera(camera, it) } }
            }

        }
    }

    /** Fits the map to the tour on its next change, which the planner leaves to this list. */
    fun setRefreshPending(pending: Boolean) {
        refreshPending = pending
    }

    /**
     * Public entry point that behaves exactly like the import button, including the confirmation.
     */
    fun importGpxTrack() = confirmImport()

    private fun onImportButtonClick(view: View) {
        confirmImport()
    }

    /**
     * Each action button hands one call to the view model; the new tour then comes back through
     * onChanged.
     */
    private fun onReverseButtonClick(view: View) {
        viewModel.resetRoutes()
    }

    private fun onResetButtonClick(view: View) {
        viewModel.clearPathKeepMeta()
    }

    private fun onSameWayBackClick(view: View) {
        viewModel.reverseAndRecalc()
    }

    private fun onCloseLoopClick(view: View) {
        viewModel.resetToLastPoint()
    }

    /**
     * The placeholder above the list asks the listener to add a segment.
     */
    private fun onMapDummyClick(view: View) {
        listener?.onAddSegmentClick(this@WayPointsFragment)
    }

    private fun updateButtonVisibility() {
        // True when the first and last segments share a point, and also when there are no
        // segments, since both sides are then null.
        val hideStartOrEndButtons = tour?.path?.segments?.firstOrNull()?.point == tour?.path?.segments?.lastOrNull()?.point
        val segmentNum = tour?.path?.segments?.size ?: 0
        // Example: three segments with different end points show every button; two such segments
        // hide only the close-loop button.
        val hideLoopButton = hideStartOrEndButtons || segmentNum <= 2
        // With zero or one segment, only the import button stays visible.
        val disableWayPoints = segmentNum == 0 || segmentNum == 1

        if (!disableWayPoints) {
            resetButton?.visibility = View.VISIBLE
            reverseButton?.visibility = View.VISIBLE
            sameWayBackButton?.visibility =
                if (hideStartOrEndButtons) View.GONE else View.VISIBLE
            closeLoopButton?.visibility =
                if (hideLoopButton) View.GONE else View.VISIBLE
            importGpxButton?.visibility = View.VISIBLE

        } else {
            resetButton?.visibility = View.GONE
            reverseButton?.visibility = View.GONE
            sameWayBackButton?.visibility = View.GONE
            closeLoopButton?.visibility = View.GONE
            importGpxButton?.visibility = View.VISIBLE
        }
    }

    private fun launchFilePicker() {
        // Several generic XML and binary types are accepted, so the file-name check in
        // onActivityResult is what limits the import to GPX files.
        val intent = AppNavigation.createFilePickerIntent(this, arrayOf(
            "application/octet-stream",
            "application/force-download",
            "application/gpx+xml",
            "application/xml",
            "text/xml",
        ))
        startActivityForResult(intent, REQUEST_IMPORT_GPX)
    }

    private fun confirmImport() {
        // Any existing segment triggers the confirmation; the picker only opens after the positive
        // button in onButtonClick.
        if ((tour?.path?.segments?.size ?: 0) > 0) {
            val dialog = AlertDialogFragment.builder()
                .setMessage(context?.getString(R.string.routeplanner_importgpx_confirm))
                .setPositiveButton(context?.getString(R.string.button_yes))
                .setNegativeButton(context?.getString(R.string.button_no))
                .create()

            showDialog(dialog, CONFIRM_DIALOG)

        } else {
            launchFilePicker()
        }
    }

    // -----------------------------------------------------------------------------------------------------------------

    interface WayPointListener {
        /**
         * Called when an item of the way point list is clicked.
         * @param fragment the host fragment
         * @param position the position of the clicked item
         */
        fun onSegmentClick(fragment: WayPointsFragment, position: Int, segmentOoi: OoiSnippet?)

        /**
         * Called when the map placeholder above the list is clicked.
         * @param fragment the host fragment
         */
        fun onAddSegmentClick(fragment: WayPointsFragment)
    }

    /**
     * Looks up the row views once for each holder.
     */
    class SegmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val segmentIndexText = itemView.findViewById<TextView>(R.id.text_segment_index)
        val segmentText = itemView.findViewById<TextView>(R.id.text_segment)
        val dragHandle = itemView.findViewById<View>(R.id.drag_handle)
        val deleteItem = itemView.findViewById<View>(R.id.delete_item)
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String?, shareWithActivity: Boolean) = WayPointsFragment().apply {
            arguments = Bundle().apply {
                // A null id is left out of the bundle instead of being stored as null.
                if (ooiId != null) {
                    putString(ARG_OOI_ID, ooiId)
                }
                putBoolean(ARG_USE_SHARED_VIEW_MODEL_OWNER, shareWithActivity)
            }
        }
    }
}
