/*
 * A screen that lets the user trim the start and end of a track with a two-pin range bar, while
 * the track is shown on a map with its elevation profile, distance and cut times. onCreate reads
 * the id from the arguments and sets up the formatter and TrackCropViewModel. onCreateView builds
 * and configures the views. onActivityCreated starts observing the view model, and each emitted
 * track is bound to the views and map overlays in onChanged. Pin moves feed fractions into
 * applyCrop, saving goes through saveCrop, and a CLOSE_SAVED navigation event leaves the screen.
 * All alert dialogs report back to onButtonClick, which tells them apart by their tag.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.mapbox.mapboxsdk.geometry.LatLng
import com.zendelix.framework.views.rangebar.RangeBar
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.settings.DialogSettings

import de.geomobile.tourinfo.R

import app.dialog2.AlertDialogFragment
import app.format2.FormatterFactory
import app.extensions.ViewUtils
import app.geo.bounds.LayerType
import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import rangebar.RangeChangeListener
import app.util.DimensionUtils
import app.log.ViewHelpers
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TrackCropViewModel
import app.view.inflate.LayoutHolder

/**
 * Module to remove the start and/or the end of a track.
 */
class TrackCropFragment : MapNavigationFragment(), Observer<Track?>, RangeChangeListener, Toolbar.OnMenuItemClickListener {

    /**
     * Created in onCreate and read in onCreateView for sampleCount, so onCreate must run before
     * the view is built, as the normal fragment lifecycle ensures.
     */
    private lateinit var viewModel: TrackCropViewModel

    /**
     * Comes from the "ooi_id" argument; onCreate throws if it is absent.
     */
    private lateinit var trackId: String
    private lateinit var formatter: FormatterFactory

    /**
     * View references are null until onCreateView fills them, so every later use goes through ?.
     * or a null-checked local copy.
     */
    private var elevationProfileView: OoiElevationProfileView? = null
    private var toolbar: Toolbar? = null
    private var distanceView: TextView? = null
    private var timeStartView: TextView? = null
    private var timeEndView: TextView? = null
    private var rangeBar: RangeBar? = null
    private var distanceLayout: LinearLayout? = null
    private var cropButton: StandardButton? = null

    private var loadingStateView: LoadingStateView? = null

    private var distanceContainer: RelativeLayout? = null
    private var timeRangeContainer: RelativeLayout? = null

    /**
     * Decides whether the first-launch hint is shown and stores the user's choice to suppress it.
     */
    private var dialogSettings: DialogSettings? = null

    override fun getDefaultTag() = "navigation_item_map"
    override fun isSplitScreenActive(): Boolean {
        return false
    }

    /**
     * Takes the inherited config and makes the map non-interactive without a compass. The bottom
     * inset grows by the distance layout's height; for example, a 120 px layout on an inherited
     * inset of 48 gives 168, while before layout the height is 0 and the inset stays 48.
     */
    override fun createMapConfig(): SpeedDialOptions {
        val config = super.createMapConfig().toBuilder()
        ViewHelpers.applyPanePadding(activity, elevationProfileView)
        config.setInteractive(false)
            .setCompassVisibility(View.GONE)
            .setStickyTop(false)
            .setInsetBottom((distanceLayout?.height ?: 0) + config.insetBottom)
        return config.build()
    }

    override fun onMapTapped(mapFragment: MapFragment, latLng: LatLng): Boolean {
        // Don't allow creating new features!
        return true
    }

    // Ooi is loaded or reloaded.
    override fun onChanged(ooi: Track?) {
        // A null track means loading failed; the error state also hides the crop controls through
        // setLoadingState.
        if (ooi == null) {
            // Failure!
            setLoadingState(LoadingStateView.State.ERRONEOUS)
            return
        }
        setLoadingState(LoadingStateView.State.IDLE)
        // Copying the field to a local allows the smart cast. Note that the profile is bound to
        // viewModel.track, not to the emitted ooi.
        val profileView = elevationProfileView
        if (profileView != null) {
            profileView.bindOoi(oax(), OAGlide.with(this), formatter, viewModel.track)
        }
        val distance = distanceView
        if (distance != null) {
            val distanceConverter = formatter.createDistanceFormatter()
            // The shown distance is read from the emitted track's path summary.
            distance.text = distanceConverter.formatValue(ooi.path.meta.summary.trackDistance)
        }
        val startTime = timeStartView
        if (startTime != null) {
            // The cut start and end times come from the view model and are shown in clock format.
            startTime.text = formatter.createTimeFormatter().formatLong(viewModel.cutStartTime).formatClock()
        }
        val endTime = timeEndView
        if (endTime != null) {
            endTime.text = formatter.createTimeFormatter().formatLong(viewModel.cutEndTime).formatClock()
        }

        // Show the track as overlay
        val trackOverlays = MapFeatures.trackOverlaysIfPresent(requireContext(), ooi, LayerType.GEOJSON_TRACKING, true)?.toMutableList() ?: mutableListOf()

        // And the overlay for template tracks.
        viewModel.track?.path?.also {
            trackOverlays.addAll(MapFeatures.templateOverlays(it.asGeoJson()))
        }

        // A single-entry map keyed by the loaded track, passed together with its bounding box.
        val trackOverlay: Map<OoiDetailed, List<MapFeature>?> = mapOf(ooi to trackOverlays.toList())
        snippetViewModel.setDetailedData(trackOverlay, ooi.bbox)

        val toolbar = toolbar
        val menu = toolbar?.menu
        // The menu is inflated only when it is empty, so reloads don't add the items twice;
        // onRangeChanged clears the menu when the full range is selected, and the next emission
        // inflates it again.
        if (toolbar != null && menu != null && menu.size() == 0) {
            toolbar.inflateMenu(R.menu.crop_track_menu)
            toolbar.setOnMenuItemClickListener { onMenuItemClick(it) }
        }
        // Insets are refreshed after the distance layout has its content, which feeds its height
        // into createMapConfig's bottom inset.
        insetsProvider?.update()
    }

    /**
     * Only failure is handled here, by showing the error state; a non-null result just returns to
     * idle, and closing is left to the navigation event.
     */
    private fun onLoadResult(result: TrackCropViewModel.CropResult?) {
        if (result == null) {
            setLoadingState(LoadingStateView.State.ERRONEOUS)
            return
        }

        setLoadingState(LoadingStateView.State.IDLE)
    }

    // handle navigation events
    private fun onNavigationEvent(event: EditOoiViewModel.NavigationEvent?) {
        if (event == null) {
            return
        }

        // Only CLOSE_SAVED acts. It goes through handleBack, so the discard check still runs
        // first.
        when (event) {
            EditOoiViewModel.NavigationEvent.CLOSE_SAVED -> handleBack()
            else -> {
                OA.sharedConfiguration?.logger?.d(javaClass.name, "Skip navigation event $event")
            }
        }
    }

    /**
     * The base class gets the first chance. The discard check runs only if the base class did not
     * handle the press, and a shown dialog counts as handled so the screen stays.
     */
    override fun handleBackPress(): Boolean {
        var handledBack = super.handleBackPress()

        if (!handledBack) {
            handledBack = confirmDiscardChanges()
        }

        return handledBack
    }

    /**
     * When the discard dialog is shown, leaving is deferred to that dialog's buttons in
     * onButtonClick.
     */
    override fun handleBack() {
        if (!confirmDiscardChanges()) {
            super.handleBack()
        }
    }

    /**
     * The controls stay hidden until the view model emits the reloaded track.
     */
    private fun onReloadClicked(view: View) {
        setLoadingState(LoadingStateView.State.BUSY)
        viewModel.refresh()
    }

    private fun onCropClicked(view: View) {
        saveCroppedTrack()
    }

    private fun saveCroppedTrack() {
        // Close/return the changed ooi via viewmodel.
        viewModel.saveCrop()
    }

    /**
     * Pin indices become fractions of the last index. For example, with sampleCount 101 and pins
     * 10 and 90, low is 0.1 and high is 0.9. Pins at 0 and 100 cover the whole track, so the crop
     * button is disabled and the reset menu is removed. The crop button is re-enabled here, but
     * the menu is not restored.
     */
    override fun onRangeChanged(bar: RangeBar, leftPinIndex: Int, rightPinIndex: Int) {
        val low = leftPinIndex.toDouble() / (viewModel.sampleCount - 1.0)
        val high = rightPinIndex.toDouble() / (viewModel.sampleCount - 1.0)
        val sampleSize = viewModel.sampleCount
        if ((leftPinIndex <= 0) && (rightPinIndex >= sampleSize - 1)) {
            // left side and right side are not set -> disable save button
            cropButton?.isEnabled = (false)
            toolbar?.menu?.clear()
        } else {
            cropButton?.isEnabled = (true)
        }

        elevationProfileView?.setRange(low, high)
        viewModel.applyCrop(low, high)
    }

    /**
     * Attached to the distance layout. Returning true consumes every touch there, so touches are
     * not passed on.
     */
    private fun consumeTouch(view: View, motionEvent: MotionEvent): Boolean {
        return true
    }

    private fun resetCrop() {
        // The pins go back to the first and last index before the view model's edit is cancelled.
        rangeBar?.setRangePinsByIndices(0, viewModel.sampleCount - 1)
        viewModel.cancelEditing()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // Only the reset item is handled. It just asks for confirmation; the actual reset happens
        // in onButtonClick on the positive button.
        if (item?.itemId == R.id.crop_track_reset) {
            val dialog = AlertDialogFragment.builder()
                .setMessage(getString(R.string.undo_crop_alert))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .create()

            showDialog(dialog, "TAG_ALERT_DIALOG_RESET")

            return true
        }

        return false
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Busy is set before observing, so the controls stay hidden until the first track arrives.
        // The fragment itself is the observer of detailed, through onChanged.
        setLoadingState(LoadingStateView.State.BUSY)

        viewModel.detailed.observe(getLifecycleOwner(), this)
        viewModel.cropResult.observe(getLifecycleOwner()) { onLoadResult(it) }
        viewModel.events.observe(getLifecycleOwner()) { onNavigationEvent(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // createFragment always supplies this key.
        trackId = args?.getString("ooi_id") ?: throw IllegalArgumentException("Must not be started without OOI_ID parameter")

        formatter = FormatterFactory.create(requireContext())

        viewModel = ViewModelProvider(this).get(TrackCropViewModel::class.java)
        // The whole argument bundle is handed over along with the id.
        viewModel.initialize(trackId, arguments)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_track_cropping_module, inflater, container)
        // The toolbar sits inside the app_bar_start include.
        toolbar = layout.findView<View>(R.id.app_bar_start)?.findViewById(R.id.toolbar)
        setupToolbarWithDefaults(toolbar)

        distanceView = layout.findView(R.id.crop_distance)
        distanceLayout = layout.findView(R.id.llDistance)

        timeStartView = layout.findView(R.id.crop_time_start)
        timeEndView = layout.findView(R.id.crop_time_end)

        loadingStateView = layout.findView(R.id.loading_state)

        elevationProfileView = layout.findView(R.id.elevation_profile_view)
        elevationProfileView?.setSimplificationEnabled(false)
        // The listener from createMapListener ties the profile to this fragment's map.
        elevationProfileView?.addElevationListener(OoiElevationProfileView.createMapListener(this))

        cropButton = layout.findView(R.id.crop_track_button)

        distanceContainer = layout.findView(R.id.container_distance)
        timeRangeContainer = layout.findView(R.id.container_timerange)

        rangeBar = layout.findView(R.id.crop_track_range)
        rangeBar?.apply {

            // Disable force dark.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isForceDarkAllowed = false
            }

            setOnRangeBarChangeListener(this@TrackCropFragment)
            setConnectingLineColor(ContextCompat.getColor(context, R.color.oa_map_position_color))
            setBarColor(ContextCompat.getColor(context, R.color.oa_gray_6f))
            // One tick per sample, so pin indices run from 0 to sampleCount - 1, which matches the
            // divisor in onRangeChanged.
            setTickCount(viewModel.sampleCount)
            setTickHeight(0f)
            setConnectingLineWeight(DimensionUtils.dpToPx(context, 1f))
            setBarWeight(DimensionUtils.dpToPx(context, 1.5f))

            // The thumb and its label colours are swapped between dark and light mode so the label
            // keeps contrast against the thumb.
            val thumbColor = if (ViewHelpers.isDarkMode(requireContext())) {
                ContextCompat.getColor(context, R.color.oa_gray_e7)
            } else {
                ContextCompat.getColor(context, R.color.oa_gray_27)
            }

            val handlerColor = if (ViewHelpers.isDarkMode(requireContext())) {
                ContextCompat.getColor(context, R.color.oa_black)
            } else {
                ContextCompat.getColor(context, R.color.oa_gray_e7)
            }

            setThumbColorNormal(thumbColor)
            setThumbColorPressed(thumbColor)
            setThumbRadius(DimensionUtils.dpToPx(context, 4f))

            // The left thumb shows an "S" label and the right thumb a finish icon, both in the
            // handler colour.
            setLeftThumbText("S", handlerColor)
            val image = BitmapFactory.decodeResource(resources, R.drawable.ic_sign_finish)
            setRightThumb(ViewUtils.tint(image, handlerColor))
            setTicksVisible(false)
        }

        dialogSettings = DialogSettings(requireActivity().applicationContext)

        loadingStateView?.setOnReloadClickListener { this@TrackCropFragment.onReloadClicked(it) }

        // Stays disabled until a pin moves off the full range in onRangeChanged.
        cropButton?.isEnabled = false
        cropButton?.setOnClickListener { this@TrackCropFragment.onCropClicked(it) }

        distanceLayout?.setOnTouchListener { view, motionEvent -> this@TrackCropFragment.consumeTouch(view, motionEvent) }

        // Shown only on a fresh start, not after a state restore, and only while the user has not
        // suppressed it; the checkbox is read in onButtonClick.
        if (savedInstanceState == null && (dialogSettings?.isDialogEnabled("crop_track_first_launch_dialog") == true)) {

            val dialog = AlertDialogFragment.builder()
                .setTitle(resources.getString(R.string.track_crop))
                .setMessage(resources.getString(R.string.alert_cropping_firstlaunch_text))
                .setPositiveButton(getString(R.string.ok))
                .setCheckBox(true)
                .setCheckBoxText(resources.getString(R.string.notShowAnymore))
                .setCancelable(true)
                .setCancelableOnTouchOutside(true)
                .create()

            showDialog(dialog, "TAG_ALERT_DIALOG_CROP_TRACK")
        }

        markInitialized(layout.findView(R.id.fragment_container_list))

        return layout.root
    }

    private fun setLoadingState(state: LoadingStateView.State) {

        // Only these state groups change the controls. INVISIBLE keeps their layout space, and any
        // other state leaves visibility as it is.
        loadingStateView?.state = (state)

        when (state) {

            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> setControlsVisibility(View.VISIBLE)

            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> setControlsVisibility(View.INVISIBLE)

            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_ICON, LoadingStateView.State.ERRONEOUS_MESSAGE -> setControlsVisibility(
                View.INVISIBLE
            )

            else -> {}
        }
    }

    private fun setControlsVisibility(visibility: Int) {
        cropButton?.visibility = (visibility)
        distanceContainer?.visibility = (visibility)
        timeRangeContainer?.visibility = (visibility)
        rangeBar?.visibility = (visibility)
    }

    private fun confirmDiscardChanges(): Boolean {
        // Returns true when the dialog was shown, which tells callers not to close yet; returns
        // false when nothing was modified.
        if (viewModel.isModified) {
            val dialog = AlertDialogFragment.builder()
                .setMessage(getString(R.string.alert_discard_changes))
                .setPositiveButton(getString(R.string.yes))
                .setNegativeButton(getString(R.string.no))
                .setNeutralButton(getString(R.string.cancel))
                .create()

            showDialog(dialog, "TAG_ALERT_DIALOG_EXIT")

            return true
        }
        return false
    }

    /**
     * Every dialog is dismissed first and then routed by its tag. On the exit dialog, yes saves
     * (leaving then follows the CLOSE_SAVED event), no calls super.handleBack directly so the
     * discard check is skipped, and cancel only closes the dialog.
     */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        dialog.dismiss()

        if (dialog.getTag() == "TAG_ALERT_DIALOG_CROP_TRACK") {
            if (dialog.isCheckboxChecked()) {
                dialogSettings?.suppressDialog("crop_track_first_launch_dialog")
            }
        } else {
            if (dialog.getTag() == "TAG_ALERT_DIALOG_RESET") {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    resetCrop()
                }
            } else if (dialog.getTag() == "TAG_ALERT_DIALOG_EXIT") {
                when (which) {
                    DialogInterface.BUTTON_POSITIVE -> saveCroppedTrack()

                    DialogInterface.BUTTON_NEGATIVE -> super.handleBack()
                }
            }
        }
    }

    companion object Factory {

        /**
         * Packs the module title and the track id under the "ooi_id" key that onCreate requires.
         */
        fun createFragment(tourId: String): TrackCropFragment {

            val fragment = TrackCropFragment()
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.track_crop)
            arguments.putString("ooi_id", tourId)
            fragment.setArguments(arguments)

            return fragment
        }
    }

    override fun createNavController(): NavItemController {
        // Both nav items carry the same tag that getDefaultTag returns.
        val detailed = MapNavigationFragment.NavItem(R.string.list, R.drawable.ic_menu_list_group_b_24dp, "navigation_item_map")
        val map = MapNavigationFragment.NavItem(R.string.map, R.drawable.ic_menu_map_group_b, "navigation_item_map")

        val navItems = ArrayList<MapNavigationFragment.NavItem>()
        navItems.add(detailed)
        navItems.add(map)

        // Every override is empty, so the controller never changes any navigation view.
        return object : NavItemController(navItems) {
            override fun updateView(item: NavItem) {
            }

            override fun setClickEnabled(enabled: Boolean) {
            }

            override fun hideView() {
            }

            override fun collapseView() {
            }
        }
    }

}
