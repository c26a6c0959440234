/*
 * Drives a map-based track recording screen that binds to TrackRecorderService, shows the live
 * recording on the map, and offers start, pause and finish controls plus waypoints, images,
 * navigation templates and spoken navigation output. The service is bound in onStart and unbound
 * in onStop. Once it connects, tryRegisterObservers subscribes to its LiveData streams and
 * listener callbacks. Each throttled tracking result passes through onChanged, which refreshes the
 * toolbar, the elevation pages, the camera button and the snippet and overlay data of the map.
 * Dialogs are identified by tag, and onButtonClick routes their button presses back into the
 * service.
 */
package com.zendelix.showcase.modules

import app.account.AccountUtils
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.speech.tts.TextToSpeech
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import app.geo.ElevationCalculator
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import app.tracking.TrackRecorder
import com.zendelix.datacollector.DataCollectorBundle
import com.zendelix.navigation.NavigationUtils
import com.zendelix.navigation.RouteCourse
import com.zendelix.navigation.RouteCourseManager
import com.zendelix.navigation.TTS
import com.zendelix.sdk.OA
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.EnterCoordinatesSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.SearchSuggestion
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.AutoSizeFloatingActionButton
import com.zendelix.showcase.framework.views.ToolsCardView
import com.zendelix.showcase.map.CameraTrackingMode
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapFragment
import com.zendelix.showcase.map.SpeedDialOptions
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.RecorderTemplates
import com.zendelix.showcase.trackrecorder.TrackRecorderService
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import de.geomobile.tourinfo.R
import debug.DebugFragment
import app.dialog2.AlertDialogFragment
import app.util.DimensionUtils
import app.format2.FormatterFactory
import app.extensions.FragmentUtils
import app.util.LiveDataUtils
import app.extensions.toApiLocation
import app.image.ImageFullscreenFragment
import java.io.File
import app.action.KnowledgePageFragment
import app.view.inflate.LayoutHolder
import app.location.LocationHelper
import app.viewmodel.SnippetViewModel
import app.geo.bounds.MapFeature
import app.geo.bounds.MapFeatures
import app.geo.bounds.LayerType
import app.navigation2.NavigationFeature
import app.menu.OoiNavigation
import app.menu.MenuType
import app.permissions.PermissionHelper
import app.dashboard.BundleBindable
import app.dashboard.RouteCourseGrid
import navigation.RouteCourseBinder
import app.search.SearchFragment
import app.search.SuggestFragment
import app.util.BackStackListener
import app.logging.Logger2
import app.log.AutostartIntents
import app.log.SnippetFactory
import app.log.VibrationHelper
import app.extensions.ViewUtils
import app.edit.AddImageDialog
import app.edit.EditWaypointSheet
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Fragment that is at once the listener for the recorder service, search and suggestion panels,
 * the tools card, the end-of-track overview, the waypoint sheet and the image dialog. It keeps the
 * bound service in trackService and treats it as absent until onServiceConnected runs. Every call
 * into the service is null-safe, so a user action taken before binding finishes is dropped, except
 * images, which wait in pendingImages.
 */
class TrackRecorderModuleFragment :
    MapNavigationFragment(), TrackRecorder.TrackingListener, SearchFragment.SearchListener, SuggestFragment.SuggestFragmentListener,
    Observer<RecorderTemplates.TrackingResults?>, RouteCourseManager.Listener,
    ToolsCardView.ActionListener, EndTrackOverviewFragment.Listener,
    EditWaypointSheet.Listener, AddImageDialog.Listener {

    companion object {

        /**
         * Opens the recorder without a template: templateId is null, so the mode resolves to NONE
         * and no template tracking is started.
         */
        @JvmStatic
        fun newInstance(context: Context): TrackRecorderModuleFragment {
            return newInstanceWithArgs(context)
        }

        @JvmStatic
        fun newInstanceWithArgs(
            context: Context,
            mode: RecorderTemplates.RecorderMode? = RecorderTemplates.RecorderMode.NONE,
            templateId: String? = null,
            shareToken: String? = null,
            isArchivedTemplate: Boolean = false,
            tryStartDirectly: Boolean = false
        ): TrackRecorderModuleFragment {
            // Without a template id the mode is always NONE, whatever was passed. With an id, a
            // null mode falls back to NAVIGATION. For example, ("abc", null) gives NAVIGATION, and
            // (null, TEMPLATE) gives NONE.
            val templateMode = if (templateId == null) {
                RecorderTemplates.RecorderMode.NONE
            } else {
                mode ?: RecorderTemplates.RecorderMode.NAVIGATION
            }

            // NAVIGATION is downgraded to TEMPLATE when the navigation feature is off for this
            // context. For example, ("abc", NAVIGATION) on a device with navigation disabled is
            // stored as TEMPLATE, while TEMPLATE and NONE pass through unchanged.
            val startMode = if (!NavigationFeature.isNavigationEnabled(context)
                && templateMode == RecorderTemplates.RecorderMode.NAVIGATION
            ) {
                RecorderTemplates.RecorderMode.TEMPLATE
            } else {
                templateMode
            }

            val args = Bundle()
            args.putSerializable("template_mode", startMode)
            args.putString("template_id", templateId)
            args.putString("template_share_token", shareToken)
            // The template is only marked for deletion when it is archived and an id exists, so an
            // archived flag without an id stores false.
            args.putBoolean("delete_template", isArchivedTemplate && templateId != null)
            args.putBoolean("start_directly", tryStartDirectly)
            val fragment = TrackRecorderModuleFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var formatter: FormatterFactory

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. While it is null, service
     * calls made through ?. do nothing.
     */
    private var trackService: TrackRecorderService? = null

    private var searchFragment: SearchFragment? = null

    private var suggestFragment: SuggestFragment? = null

    private var toolbar: Toolbar? = null

    private var snackbar: Snackbar? = null

    private var elevationProfileView: OoiElevationProfileView? = null

    private var toolsCardView: ToolsCardView? = null

    private var fabCamera: View? = null

    private var routeGrid: RouteCourseGrid? = null

    private var statsGrid: RouteCourseGrid? = null

    /**
     * Carried across recreation through onSaveInstanceState and onCreate under the key
     * "image_uri".
     */
    private var imageUri: Uri? = null

    /**
     * Last tracking result accepted by onChanged after throttling. Reading it gives the track for
     * stopRecording, editWaypointSnippet, onSnippetClicked and pickedImageAdded, and
     * ElevationProfileCallback checks it to decide whether the camera button fades too.
     */
    private var trackData: RecorderTemplates.TrackingResults? = null

    /**
     * Id of the track being recorded, set in onChanged only while recording and with a track
     * present. pickedImageAdded uses it as the parent id and returns early while it is null.
     */
    private var ooiId: String? = null

    /**
     * Latest route course pushed by the service through onRouteCourseUpdated. The debug report
     * menu entry and the raw/matched location line in onChanged read it, and onRouteChanged resets
     * it to null.
     */
    private var routeCourse: RouteCourse? = null

    /**
     * Copied from trackingSettings on every onChanged call, so onRouteChanged sees the mode of the
     * last processed update.
     */
    private var recorderMode: RecorderTemplates.RecorderMode? = null

    /**
     * Wall-clock time in milliseconds of the last tracking update that onChanged accepted. It
     * starts at 0, so the first update is never skipped.
     */
    private var lastUpdateTime: Long = 0

    /**
     * Saved elevation page index. restoreElevationPage applies it once and then sets it back to
     * null.
     */
    private var elevationPageIndex: Int? = null

    private lateinit var trackingSettings: TrackRecorderSettings

    /**
     * Images the service did not accept, either because no service was bound or because addImage
     * returned false. onServiceConnected drains this list in insertion order.
     */
    private var pendingImages: MutableList<Image> = ArrayList()

    /**
     * Views fed by onRouteCourseUpdated. The elevation view and both grids are added in
     * onCreateView, and the list is cleared whenever the view is created or destroyed so no stale
     * views get bound.
     */
    private val routeCourseViews: MutableList<RouteCourseBinder> = ArrayList()

    private val dataViews: MutableList<BundleBindable> = ArrayList()

    // The service and view owner that the observers were last registered for
    private var observedService: TrackRecorderService? = null

    private var observedOwner: Any? = null

    /**
     * Connection used by bindTrackService and unbindTrackService. On connect it takes the service
     * from the local binder, restores the tool buttons, registers observers and listeners, and
     * then flushes queued images. The order matters: trackService has to be set before
     * tryRegisterObservers and the image flush, because both of them read it.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder) {
            OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onServiceConnected() called")
            // Starts the service explicitly as well as binding it, so its lifetime is not tied
            // only to this binding. unbindTrackService stops it again when no route course is
            // active.
            startTrackService()

            val trackRecorderService =
                (service as TrackRecorderService.LocalBinder).service
            // After the service recovers a session, the tool buttons are rebuilt from its current
            // state, with init true so the elevation metrics are reset as well.
            trackRecorderService.setOnRecoveredListener {
                trackRecorderService.getRouteCourseState()?.let { updateTools(it, true) }
            }
            trackService = trackRecorderService

            trackService?.getRouteCourseState()?.let { updateTools(it, true) }

            // This is the second of two places that register observers; onResume is the other. The
            // alreadyObserved check inside prevents a second subscription when both run against
            // the same service and view.
            tryRegisterObservers()
            trackService?.registerCoordinatorListener(this@TrackRecorderModuleFragment)
            trackService?.registerRouteListener(this@TrackRecorderModuleFragment)

            // Images added while no service was bound
            while (pendingImages.isNotEmpty()) {
                trackService?.addImage(pendingImages.removeAt(0))
            }
        }

        // Only called when the service process goes away unexpectedly. Listeners are removed and
        // the reference is dropped so later calls become no-ops until the service binds again.
        override fun onServiceDisconnected(className: ComponentName?) {
            OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onServiceDisconnected() called")

            trackService?.unregisterCoordinatorListener(this@TrackRecorderModuleFragment)
            trackService?.unregisterRouteListener(this@TrackRecorderModuleFragment)

            trackService = null
        }
    }

    /**
     * Keeps the spoken-output menu item in step with the TTS mode preference, including changes
     * made outside this screen. Registered in onStart and removed in onStop, so it only fires
     * while the fragment is started.
     */
    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key: String? ->
            if (key == "navigation_tts_MODE") {
                toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)?.let { item ->
                    item.isChecked = trackingSettings.navigationTtsMode.isAudible()
                    item.icon = ContextCompat.getDrawable(
                        requireContext(),
                        trackingSettings.navigationTtsMode.getIconRes()
                    )
                }
            }
        }

    /**
     * Does nothing when the fragment has no activity. A failure to start the service is logged
     * rather than thrown, so binding can still go ahead.
     */
    private fun startTrackService() {
        activity?.let {
            try {
                it.startService(Intent(it, TrackRecorderService::class.java))
            } catch (e: Exception) {
                e.printStackTrace()
                OA.sharedConfiguration?.logger?.e(
                    it.javaClass.simpleName,
                    "startService() failed",
                    e
                )
            }
        }
    }

    private fun pauseRecording() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "pauseRecording()")
        trackService?.pauseRouteCourse()
    }

    /**
     * Counts a tour start only for a fresh start. Resuming from PAUSED skips the analytics event
     * but still puts the camera into follow mode and starts the route course.
     */
    private fun startRecording() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "startRecording()")

        if (trackService?.getRouteCourseState() != TrackRecorder.RecorderState.PAUSED) {
            AnalyticsFacade.trackTourStart()
        }

        withMap {
            ensureFollowMode(it)
        }

        trackService?.startRouteCourse()
    }

    /**
     * Finishing first pauses recording and then shows the overview dialog. Stopping for good
     * happens only in onPrimaryAction, and onSecondaryAction resumes recording.
     */
    private fun stopRecording() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "stopRecording()")
        trackService?.pauseRouteCourse()
        showDialog(EndTrackOverviewFragment.newInstance(requireContext(), trackData?.track), null)
    }

    /**
     * Runs the block only when a map interaction is available. With a null interaction the block
     * is skipped silently, so callers cannot rely on it having run.
     */
    private fun withMap(block: (MapBoxFragment.MapInteraction) -> Unit) = withMapInteraction { it?.let(block) }

    private fun stopTrackingMode(mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.trackingMode = CameraTrackingMode.NONE
    }

    /**
     * Must pair with bindTrackService, since unbinding a connection that was never bound makes the
     * platform throw IllegalArgumentException. requireActivity also throws when the fragment is
     * detached.
     */
    private fun unbindTrackService() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "unbindService() called")
        val activity = requireActivity()
        // Listeners are removed after unbinding through the still-held reference, and then the
        // reference is cleared at the end.
        activity.unbindService(serviceConnection)

        trackService?.let { service ->
            service.unregisterCoordinatorListener(this)
            service.unregisterRouteListener(this)

            // The service only keeps running while it is recording
            if (!service.isRouteCourseActive()) {
                activity.stopService(Intent(activity, TrackRecorderService::class.java))
            }
        }

        trackService = null
    }

    /**
     * Called from onStart. BIND_AUTO_CREATE creates the service if it is not running, and
     * startTrackService beforehand keeps it alive beyond the binding.
     */
    private fun bindTrackService() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "bindService() called")
        startTrackService()

        val activity = requireActivity()
        activity.bindService(
            Intent(activity, TrackRecorderService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Consumes launch arguments once, attaches the service's location source to the map, and
     * subscribes to the service's LiveData streams, keyed on the pair of service and view
     * lifecycle owner. Returns at once while trackService is null. Template tracking is restarted
     * on every call that still finds a template id in the arguments.
     */
    private fun tryRegisterObservers() {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "tryRegisterObservers() called. Is Service null: " + (trackService == null)
        )
        val service = trackService ?: return

        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "service.isActive: " + service.isRouteCourseActive() + ", service.state: " + service.getRouteCourseState()
        )

        // Arguments delivered as a nested "intent_data" bundle are flattened into the top-level
        // arguments so the reads below find them, and the nested bundle is removed so it is merged
        // only once.
        arguments?.getBundle("intent_data")?.let {
            arguments?.putAll(it)
            arguments?.remove("intent_data")
        }

        val templateMode =
            arguments?.getSerializable("template_mode") as? RecorderTemplates.RecorderMode
                ?: RecorderTemplates.RecorderMode.NONE
        val templateId = arguments?.getString("template_id")
        val templateSharetoken = arguments?.getString("template_share_token")
        val deleteActiveTrack = arguments?.getBoolean("delete_template") ?: false
        val tryStartDirectly = arguments?.getBoolean("start_directly") ?: false

        // These keys are removed after reading, so a later onResume call sees NONE, no template id
        // and no direct start, and does not start the template again.
        arguments?.remove("start_directly")
        arguments?.remove("template_mode")
        arguments?.remove("template_id")
        arguments?.remove("delete_template")

        // Decides between the two loading texts of the BUSY snackbar: a navigation start when a
        // direct start was requested in NAVIGATION mode, a plain template load otherwise.
        val shouldTryStartNavigation =
            tryStartDirectly && templateMode == RecorderTemplates.RecorderMode.NAVIGATION

        withMap {
            attachExternalLocationSource(service, it)
        }

        // Identity comparison: observers are already attached only if both the same service
        // instance and the same view lifecycle owner were seen before. onDestroyView clears both
        // fields, so a new view always subscribes again.
        val alreadyObserved = service === observedService && safeViewLifecycleOwner === observedOwner
        observedService = service
        observedOwner = safeViewLifecycleOwner

        // The tracking data is throttled to one value per 1000 ms here, and onChanged applies its
        // own time limit on top. getTrackingResults is called every time, as it may start the
        // route course; only the observing is skipped when already done.
        val trackingResults = service.getTrackingResults(null, tryStartDirectly)
        if (!alreadyObserved) {
            LiveDataUtils.observeThrottled(
                trackingResults,
                safeViewLifecycleOwner,
                1000L,
                this
            )
        }

        // Starts template tracking even when the observers were already attached, as long as the
        // arguments still held a template id.
        if (templateId != null) {
            service.startTemplateTracking(
                templateMode,
                templateId,
                templateSharetoken,
                deleteActiveTrack
            )
        }

        // From here on, only subscriptions are made. Skipping them on a repeated call keeps each
        // LiveData from getting a duplicate observer and from running every event twice.
        if (alreadyObserved) {
            return
        }

        // EDIT_TRACK events open the track editor for the event's track id. Any other type, or a
        // null event, is ignored.
        service.getTrackingStatus().observe(safeViewLifecycleOwner) { event ->
            when (event?.type) {
                RecorderTemplates.TrackEvent.Type.EDIT_TRACK -> {
                    event.trackId?.let {
                        navigator().showFragment(
                            EditTrackModuleFragment.newInstance(
                                it,
                                EditTrackModuleFragment.Origin.TRACK_RECORDER,
                                true
                            ),
                            null
                        )
                    }
                }

                else -> {
                }
            }
        }

        // Shows the template loading state as a snackbar. IDLE dismisses it, BUSY shows an
        // indeterminate one, and ERROR or null shows both the offline dialog and an error
        // snackbar. The map insets are refreshed each time because the snackbar height changes the
        // bottom inset in createMapConfig.
        service.getTrackingUpdates().observe(safeViewLifecycleOwner) { status: SnippetViewModel.LoadState? ->
            when (status) {
                SnippetViewModel.LoadState.IDLE -> {
                    dismissSnackbar()
                    insetsProvider?.update()
                }

                SnippetViewModel.LoadState.BUSY -> {
                    showOrUpdateSnackbar(
                        getString(
                            if (shouldTryStartNavigation) R.string.nav_loading_navigation_template
                            else R.string.nav_loading_template
                        ),
                        true
                    )
                    insetsProvider?.update()
                }

                // The dialog's positive button is handled in onButtonClick under the tag
                // "track_recorder_nav_error", where it retries as a TEMPLATE recording. The
                // snackbar action instead dismisses itself and stops the route course.
                SnippetViewModel.LoadState.ERROR, null -> {
                    showDialog(
                        AlertDialogFragment.builder()
                            .setTitle(resources.getString(R.string.nav_loading_offline_header))
                            .setMessage(resources.getString(R.string.nav_loading_offline))
                            .setPositiveButton(resources.getString(R.string.start))
                            .setNegativeButton(resources.getString(R.string.cancel))
                            .setCancelable(true)
                            .setCancelableOnTouchOutside(true)
                            .create(),
                        "track_recorder_nav_error"
                    )
                    showOrUpdateSnackbar(getString(R.string.nav_loading_error), false)
                    insetsProvider?.update()
                    snackbar?.setAction(R.string.action_try_reload) {
                        dismissSnackbar()
                        service.stopRouteCourse()
                    }
                }

                else -> {
                }
            }
        }

        // The service's follow mode is pushed back onto the map camera. updateTrackingMode ignores
        // it while the camera tracks nothing, so the user's choice to stop following is kept.
        service.getFollowMode().observe(safeViewLifecycleOwner) { cameraTrackingMode: CameraTrackingMode ->
            withMap { mapInteraction ->
                updateTrackingMode(cameraTrackingMode, mapInteraction)
            }
        }

        // A previous recording ended unexpectedly: offer to continue it
        service.getTrackSession().observe(safeViewLifecycleOwner) { recoverableTrack ->
            if (recoverableTrack != null) {
                val dialog = AlertDialogFragment.builder()
                    .setTitle(getString(R.string.alert_continue_tracking_title))
                    .setCancelable(false)
                    .setCancelableOnTouchOutside(false)
                    .setMessage(getString(R.string.alert_continue_tracking_text))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .create()
                showDialog(dialog, "resume_crashed_tracking_dialog")
            }
        }
    }

    /**
     * Changes the camera only when it is already tracking and the mode differs. For example,
     * FOLLOW to FOLLOW_WITH_HEADING is applied, while NONE stays NONE.
     */
    private fun updateTrackingMode(mode: CameraTrackingMode, mapInteraction: MapBoxFragment.MapInteraction) {
        if (mapInteraction.trackingMode != CameraTrackingMode.NONE && mode != mapInteraction.trackingMode) {
            mapInteraction.trackingMode = mode
        }
    }

    /**
     * Turns on following only from NONE, so an existing heading or bearing mode is kept.
     */
    private fun ensureFollowMode(mapInteraction: MapBoxFragment.MapInteraction) {
        if (mapInteraction.trackingMode == CameraTrackingMode.NONE) {
            mapInteraction.trackingMode = CameraTrackingMode.FOLLOW
        }
    }

    private fun applyCoordinateSuggestion(
        coordinateSuggestion: CoordinateSuggestion,
        mapInteraction: MapBoxFragment.MapInteraction
    ) {
        mapInteraction.moveToCoordinate(coordinateSuggestion, true)
    }

    private fun applyLocationSuggestion(
        locationSuggestion: LocationSuggestion,
        mapInteraction: MapBoxFragment.MapInteraction
    ) {
        mapInteraction.moveToLocationSuggestion(locationSuggestion, true)
    }

    /**
     * The map gets its location from the service's route course source, scoped to the view
     * lifecycle, so the map position matches the recorded one.
     */
    private fun attachExternalLocationSource(
        trackRecorderService: TrackRecorderService,
        mapInteraction: MapBoxFragment.MapInteraction
    ) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "attachExternalLocationSource()")
        mapInteraction.bindLocationSource(
            safeViewLifecycleOwner,
            trackRecorderService.getRouteCourseSource()
        )
    }

    private fun restoreTrackingMode(mode: CameraTrackingMode, mapInteraction: MapBoxFragment.MapInteraction) {
        mapInteraction.trackingMode = mode
    }

    /**
     * Takes a map snapshot and passes it with the route course to NavigationUtils.sendDebugReport.
     * The callback chain ends in startDebugShare with the report files.
     */
    private fun sendDebugReport(
        routeCourse: RouteCourse,
        mapInteraction: MapBoxFragment.MapInteraction
    ) {
        mapInteraction.takeSnapshot { image -> onSnapshotReady(routeCourse, image) }
    }

    private fun onSnapshotReady(
        routeCourse: RouteCourse,
        mapSnapshot: Bitmap
    ) {
        NavigationUtils.sendDebugReport(
            requireContext(),
            routeCourse,
            mapSnapshot
        ) { shareFiles -> startDebugShare(shareFiles) }
    }

    /**
     * The share intent may be null, and in that case nothing is started.
     */
    private fun startDebugShare(shareFiles: List<File>) {
        val shareIntent = AppNavigation.createMultiShareIntent(
            requireContext(),
            shareFiles,
            "Navigation log"
        )
        if (null != shareIntent) {
            startActivity(shareIntent)
        }
    }

    /**
     * Adding photos requires a login. When logged out, a dialog tagged
     * "camera_not_logged_in_dialog" is shown, and its positive button opens the login screen in
     * onButtonClick.
     */
    private fun onCameraFabClicked() {
        AccountUtils.checkLogin(this) { isLoggedIn: Boolean ->
            if (isLoggedIn) {
                showDialog(AddImageDialog.newInstance(), "add_image_dialog")
            } else {
                val cameraNotLoggedInDialog = AlertDialogFragment.builder()
                    .setMessage(getString(R.string.alert_camera_not_logged_in))
                    .setPositiveButton(getString(R.string.yes))
                    .setNegativeButton(getString(R.string.no))
                    .create()
                showDialog(cameraNotLoggedInDialog, "camera_not_logged_in_dialog")
            }
        }
    }

    /**
     * Opens the waypoint sheet in edit mode for a waypoint snippet tapped on the map. The waypoint
     * is tied to the track segment whose point is nearest to it.
     */
    private fun editWaypointSnippet(ooiSnippet: OoiSnippet) {
        // The snippet is hidden before anything else, so it is gone even when one of the early
        // returns below is taken.
        hideSnippet(false)

        // Returns without opening the sheet when there is no track path, when the snippet is not
        // an OtherSnippet holding WaypointSnippetData, or when the segment list is empty, since
        // minByOrNull then yields null.
        val segments = trackData?.track?.path?.segments ?: return
        val waypoint =
            ((ooiSnippet as? OtherSnippet)?.data as? WaypointSnippetData)?.waypoint
                ?: return
        // Edit the segment closest to the waypoint
        val segmentId = segments
            .minByOrNull { segment ->
                segment.point.distanceTo(waypoint.point)
            }
            ?.id ?: return
        // The segment id passed here is given back unchanged in onWaypointSaved and
        // onWaypointDeleted.
        val fragment = EditWaypointSheet.newInstance(
            EditWaypointSheet.Origin.TRACKRECORDER,
            segmentId,
            waypoint.title,
            waypoint.description,
            waypoint.icon.name
        )
        showDialog(fragment, "waypoint_bottom_sheet_dialog")
    }

    /**
     * Toolbar menu dispatch. It returns true for every item handled here and false otherwise, so
     * the toolbar can fall back for other items.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_create_waypoint -> {
                // A null segment id marks a new waypoint. onWaypointSaved then attaches it to the
                // segment the service is recording.
                showDialog(
                    EditWaypointSheet.newInstance(
                        EditWaypointSheet.Origin.TRACKRECORDER,
                        null,
                        null,
                        null,
                        isEditMode = false
                    ),
                    "waypoint_bottom_sheet_dialog"
                )
                true
            }

            R.id.item_debug_view -> {
                navigator().showFragment(DebugFragment(), null)
                true
            }

            R.id.item_delete_template -> {
                deleteTemplate()
                true
            }

            R.id.item_enable_navigation_tts -> {
                // Cycles to the next TTS mode and stores it. The menu item is checked only when
                // the new mode is audible, and its icon follows the mode.
                trackingSettings.navigationTtsMode = trackingSettings.navigationTtsMode.next()
                item.isChecked = trackingSettings.navigationTtsMode.isAudible()
                item.icon = ContextCompat.getDrawable(
                    requireContext(),
                    trackingSettings.navigationTtsMode.getIconRes()
                )

                if (item.isChecked) {
                    val checkIntent = AppNavigation.checkTtsDataIntent(requireContext())
                    val installIntent = AppNavigation.installTtsDataIntent(requireContext())

                    // Voice data is checked only when both intents can be resolved. If only the
                    // install intent exists, the install dialog is offered directly. With neither,
                    // a toast says spoken output is unsupported.
                    if (checkIntent != null && installIntent != null) {
                        startActivityForResult(checkIntent, TTS.CHECK_TTS_REQUEST_CODE)
                    } else if (installIntent != null) {
                        showTtsInstallDialog()
                    } else {
                        Toast.makeText(
                            requireContext(),
                            R.string.voice_output_not_supported,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

                true
            }

            // The debug report needs a route course. Before the first onRouteCourseUpdated, or
            // after onRouteChanged has reset it, the item does nothing but still counts as
            // handled.
            R.id.item_send_report -> {
                routeCourse?.let {
                    withMap { mapInteraction ->
                        sendDebugReport(it, mapInteraction)
                    }
                }
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * Clears the template keys from the arguments so a later tryRegisterObservers does not start
     * the template again, then asks the service to reset its coordinator.
     */
    private fun deleteTemplate() {
        arguments?.remove("template_id")
        arguments?.remove("delete_template")
        trackService?.resetCoordinator()
    }

    //
    // SuggestFragment.Listener
    //
    override fun onLocationPicked(fragment: SuggestFragment, location: LocationSuggestion) {
        // A picked place collapses the search panel, switches to the map tab, and moves the camera
        // to the place. The tag must match the map NavItem created in createNavController.
        searchFragment?.collapseIfNeeded()
        navController?.selectAndNotify("navigation_item_map", true)
        withMap {
            applyLocationSuggestion(location, it)
        }
    }

    override fun onCoordinatePicked(fragment: SuggestFragment, coordinate: CoordinateSuggestion) {
        searchFragment?.collapseIfNeeded()
        navController?.selectAndNotify("navigation_item_map", true)
        withMap {
            applyCoordinateSuggestion(
                coordinate,
                it
            )
        }
    }

    override fun onOoiPicked(fragment: SuggestFragment, ooi: OoiSuggestion) {
        val ooiDetailsFragment = OoiDetailsFragment.newInstanceForId(ooi.id, null)
        navigator().showFragment(ooiDetailsFragment, null)
    }

    override fun onSearchSuggestionPicked(
        fragment: SuggestFragment,
        searchSuggestion: SearchSuggestion
    ) {
        onQuerySubmitted(searchFragment, searchSuggestion.title)
    }

    override fun onEnterCoordinatesPicked(
        fragment: SuggestFragment,
        coordinateSuggestion: EnterCoordinatesSuggestion
    ) {
    }

    /**
     * The search progress indicator is shown only while suggestions are loading and the suggestion
     * panel is visible.
     */
    override fun onLoadingChanged(fragment: SuggestFragment, loading: Boolean) {
        searchFragment?.setProgressVisible(loading && !fragment.isHidden)
    }

    /**
     * A submitted query is handled the same way as an edited one, which means a new suggestion
     * search.
     */
    fun onQuerySubmitted(fragment: SearchFragment?, query: String) {
        onQueryChanged(fragment, query)
    }

    //
    // SearchFragment.Listener
    //
    override fun onQueryChanged(fragment: SearchFragment?, query: String) {
        suggestFragment?.onQueryChanged(query)
    }

    /**
     * Ignored when FragmentUtils.isSafe reports the fragment unsafe. The panel state is tracked by
     * the "suggest_fragment" child back stack entry.
     */
    override fun onStateChanged(fragment: SearchFragment, action: SearchFragment.SearchEvent) {
        if (!FragmentUtils.isSafe(this)) {
            return
        }
        when (action) {
            SearchFragment.SearchEvent.MENU -> {
                // With nothing on the child back stack, MENU collapses the map insets. Otherwise
                // it pops every entry, which closes the suggestion panel.
                if (childFragmentManager.backStackEntryCount == 0) {
                    insetsProvider?.collapse()
                } else {
                    childFragmentManager.popBackStack(
                        null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                }
            }

            SearchFragment.SearchEvent.OPEN -> {
                // The old query is cleared only when the panel is opened fresh. Each OPEN pushes
                // another "suggest_fragment" entry, and the listener set in onCreateView reacts
                // when the stack empties again.
                suggestFragment?.let { suggestFragment ->
                    if (childFragmentManager.backStackEntryCount == 0) {
                        suggestFragment.clearQuery()
                    }
                    childFragmentManager
                        .beginTransaction()
                        .show(suggestFragment)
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
     * Handles only the TTS voice data check started from handleMenuItem. Any result other than
     * CHECK_VOICE_DATA_PASS offers the voice data install dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == TTS.CHECK_TTS_REQUEST_CODE) {
            if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                Logger2.log(
                    "TrackRecorderModuleFragment",
                    "TTS: check voice data fail, resultCode = $resultCode"
                )
                showTtsInstallDialog()
            } else {
                Logger2.log(
                    "TrackRecorderModuleFragment",
                    "TTS: check voice data pass"
                )
            }
        }
    }

    /**
     * Restores state saved in onSaveInstanceState and creates the formatter and tracking settings.
     * These are lateinit, so every later use depends on this running first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        formatter = FormatterFactory.create(requireContext())

        // Each restored value is null when there is no saved state, so a first launch starts with
        // no image URI, no track id and no page index.
        imageUri = savedInstanceState?.getString("image_uri")?.let { Uri.parse(it) }

        ooiId = savedInstanceState?.getString("ooi_id")

        // A value of -1 means the drawer was closed when the state was saved, and
        // restoreElevationPage applies no page for it.
        elevationPageIndex = savedInstanceState?.getInt("state_visible_elevation_profile_page_index")

        trackingSettings = TrackRecorderSettings(requireContext())

        if (savedInstanceState != null) {
            // The camera mode was saved by its enum name. An unknown name makes valueOf throw,
            // which is caught and printed, and the map keeps its current mode.
            savedInstanceState.getString("state_tracking_mode")?.let {
                try {
                    val mode = CameraTrackingMode.valueOf(it)
                    withMap { mapInteraction ->
                        restoreTrackingMode(mode, mapInteraction)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // The feature impression is counted only on a first creation, not after recreation from
        // saved state.
        if (savedInstanceState == null) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.TRACK)
        }
    }

    /**
     * Builds the toolbar, elevation view, tools card, camera button and the two data grids, and
     * registers them in the binding lists. The lists are cleared first so a recreated view does
     * not also bind views left over from an earlier one.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layout = LayoutHolder.inflate(R.layout.fragment_track_recorder_module, inflater, container)

        // Cleared again here, as well as in onDestroyView, so the lists hold only this layout's
        // views.
        routeCourseViews.clear()
        dataViews.clear()

        toolbar = layout.findView<View>(R.id.app_bar_start)
            ?.findViewById(R.id.toolbar)
        setupToolbar(toolbar)
        toolbar?.inflateMenu(R.menu.track_recorder_menu)

        val debugSettings = OAApplication.getServices(context)
        toolbar?.menu?.findItem(R.id.item_group_debug_menu)
            ?.isVisible = debugSettings != null && debugSettings.isDebugMenuEnabled()

        toolbar?.menu?.let { menu ->
            menu.findItem(R.id.item_enable_navigation_tts)?.let { menuItem ->
                menuItem.isChecked = trackingSettings.navigationTtsMode.isAudible()
                menuItem.icon = ContextCompat.getDrawable(
                    requireContext(),
                    trackingSettings.navigationTtsMode.getIconRes()
                )
            }
        }

        toolbar?.menu?.findItem(R.id.item_group_debug_menu)
            ?.isVisible = debugSettings != null && debugSettings.isDebugMenuEnabled()

        toolbar?.setOnMenuItemClickListener { item -> handleMenuItem(item) }

        elevationProfileView =
            layout.findView(R.id.elevation_profile_view)
        elevationProfileView?.setSimplificationEnabled(false)
        elevationProfileView?.setTimeFormatWithSecondsEnabled(true)
        elevationProfileView?.addElevationListener(ElevationProfileCallback(this))
        elevationProfileView?.let { routeCourseViews.add(it) }

        toolsCardView = layout.findView(R.id.tools_card_view)
        toolsCardView?.setActionListener(this)
        toolsCardView?.isClickable = true

        fabCamera = layout.findView(R.id.fab_camera)
        fabCamera?.isEnabled = savedInstanceState?.getBoolean("state_fab_camera_enabled", false) ?: false
        // The mini-size camera button gets a smaller bottom margin, divided by 1.3 and rounded.
        // For example, a 26 px margin becomes 20 px.
        if ((fabCamera as? AutoSizeFloatingActionButton)?.size == FloatingActionButton.SIZE_MINI) {
            val params = fabCamera?.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                params.bottomMargin = (params.bottomMargin / 1.3f).roundToInt()
            }
            fabCamera?.layoutParams = params
        }
        fabCamera?.setOnClickListener { onCameraFabClicked() }

        // Navigation grid with four cells and an empty second cell. It is added as an elevation
        // page only in NAVIGATION mode, by updateNavigationTemplate.
        routeGrid = RouteCourseGrid(
            requireContext(),
            listOf(
                RouteCourseGrid.CellType.CROSSING_VIEW,
                null,
                RouteCourseGrid.CellType.REMAINING_DISTANCE_VIEW,
                RouteCourseGrid.CellType.REMAINING_TIME_VIEW
            )
        ).also {
            routeCourseViews.add(it)
            dataViews.add(it)
        }

        // Statistics grid, always added as page 0 of the elevation view. In navigation mode the
        // route grid is later inserted at index 0 in front of it.
        statsGrid = RouteCourseGrid(
            requireContext(),
            listOf(
                RouteCourseGrid.CellType.CURRENT_ALTITUDE_VIEW, RouteCourseGrid.CellType.RECORDING_TIME_VIEW,
                RouteCourseGrid.CellType.CURRENT_SPEED_VIEW, RouteCourseGrid.CellType.AVERAGE_SPEED_VIEW
            )
        ).also {
            routeCourseViews.add(it)
            dataViews.add(it)
            elevationProfileView?.addPage(0, it)
        }

        // Listens only for the "suggest_fragment" tag. Every change refreshes the insets, and once
        // the stack is empty the search field collapses and loses focus.
        childFragmentManager.addOnBackStackChangedListener(object :
            BackStackListener(this@TrackRecorderModuleFragment) {
            override fun onTopChanged(
                previousTag: String?, currentTag: String?, backStackEntryCount: Int,
                previousBackStackEntryCount: Int
            ) {
                insetsProvider?.update()
                if (backStackEntryCount == 0) {
                    searchFragment?.collapseIfNeeded()
                    searchFragment?.view?.clearFocus()
                }
            }
        }.forTag("suggest_fragment"))

        markInitialized(layout.findView(R.id.fragment_container_list))

        return layout.root()
    }

    /**
     * Clears the binding lists and the observed service and owner pair, so the next view
     * subscribes again in tryRegisterObservers. The snackbar is dismissed together with the view
     * it belongs to.
     */
    override fun onDestroyView() {
        oax().configuration.logger
            .d(javaClass.simpleName, "onDestroyView() called")

        routeCourseViews.clear()
        dataViews.clear()
        observedService = null
        observedOwner = null

        dismissSnackbar()

        super.onDestroyView()
    }

    /**
     * When PermissionHelper reports this result as a grant, recording is attempted again through
     * the full chain of checks in tryStartRecording.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (PermissionHelper.onRequestPermissionsResult(
                requireContext(),
                requestCode,
                permissions,
                grantResults
            )
        ) {
            tryStartRecording()
        }
    }

    /**
     * Registers observers on every resume. The alreadyObserved check keeps repeated resumes with
     * the same service and view from subscribing twice.
     */
    override fun onResume() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onResume()")
        super.onResume()
        tryRegisterObservers()
    }

    /**
     * Reports navigation events and informs the user when a route ends. It acts only when
     * navigation is enabled, a route course is active, and the last processed mode was NAVIGATION,
     * and it returns early when there is no context.
     */
    override fun onRouteChanged(
        oldRoute: GeoJson?,
        newRoute: GeoJson?,
        destinationReached: Boolean
    ) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onRouteChanged(). DestinationReached: $destinationReached"
        )
        val ctx = context ?: return

        if (NavigationFeature.isNavigationEnabled(ctx)) {
            if (trackService?.isRouteCourseActive() == true
                && recorderMode == RecorderTemplates.RecorderMode.NAVIGATION
            ) {
                routeCourse = null
                // A route appearing from none counts as navigation_started, but only while
                // trackingSettings.isNavigating holds. Otherwise the change is handled by the
                // checks below.
                if (oldRoute == null && newRoute != null) {
                    if (trackingSettings.isNavigating) {
                        AnalyticsFacade.trackCustomEvent("navigation_started")
                        return
                    }
                }
                // A route disappearing ends navigation: a toast when the destination was reached,
                // otherwise the proceed-or-stop dialog plus a navigation_route_changed event.
                // Replacing one route with another counts as rerouting while navigating, or as a
                // route change otherwise.
                if (oldRoute != null && newRoute == null) {
                    if (destinationReached) {
                        showNavigationEndedToast()
                    } else {
                        showNavigationEndedDialog()
                    }
                    if (!destinationReached) {
                        AnalyticsFacade.trackCustomEvent("navigation_route_changed")
                    }
                } else {
                    if (oldRoute != null && newRoute != null) {
                        if (trackingSettings.isNavigating) {
                            AnalyticsFacade.trackCustomEvent("navigation_rerouted")
                            return
                        }
                    }
                    if (oldRoute != null && newRoute != null) {
                        AnalyticsFacade.trackCustomEvent("navigation_route_changed")
                    }
                }
            }
        }
    }

    /**
     * Saves the image URI, the open elevation page, the track id, the camera mode name and the
     * camera button's enabled state, all of which onCreate and onCreateView read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onSaveInstanceState()")

        imageUri?.let { outState.putString("image_uri", it.toString()) }
        elevationProfileView?.let {
            // The current page index is stored only while the drawer is open, and -1 otherwise.
            // For example, an open drawer on page 1 stores 1.
            outState.putInt(
                "state_visible_elevation_profile_page_index", when {
                    it.isDrawerOpen -> it.currentPageIndex
                    else -> -1
                }
            )
        }
        outState.putString("ooi_id", ooiId)

        var trackingMode: CameraTrackingMode? = null
        // The mode is stored only when withMap ran its block. Without a map interaction, no camera
        // mode is saved.
        withMap {
            trackingMode = it.trackingMode
        }
        trackingMode?.let { outState.putString("state_tracking_mode", it.name) }

        outState.putBoolean("state_fab_camera_enabled", fabCamera?.isEnabled ?: false)
    }

    /**
     * Binds the service on every start, and only while the fragment is started. The preference
     * listener is registered on the application context, matching the unregister in onStop.
     */
    override fun onStart() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onStart()")
        super.onStart()
        bindTrackService()
        context?.let { ctx ->
            TrackRecorderSettings.registerPreferenceListener(ctx.applicationContext, preferenceListener)
        }
    }

    /**
     * Unbinds on every stop, which stops the service unless it reports an active route course.
     */
    override fun onStop() {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onStop()")
        super.onStop()
        unbindTrackService()
        context?.let { ctx ->
            TrackRecorderSettings.unregisterPreferenceListener(ctx.applicationContext, preferenceListener)
        }
        // When the fragment is really being removed, and not recreated for a configuration change
        // or closed with a finishing activity, camera tracking is switched off so the map stops
        // following.
        if (isRemoving) {
            if (activity?.isChangingConfigurations == false && activity?.isFinishing == false) {
                withMap { mapInteraction -> stopTrackingMode(mapInteraction) }
            }
        }
    }

    /**
     * Nulling the field makes the next showOrUpdateSnackbar call create a new snackbar instead of
     * updating the dismissed one.
     */
    private fun dismissSnackbar() {
        snackbar?.let {
            it.dismiss()
            snackbar = null
        }
    }

    override fun onMapEvent(fragment: MapFragment, action: MapFragment.MapEvent) {
        super.onMapEvent(fragment, action)
        if (!FragmentUtils.isSafe(this)) {
            return
        }
        // The elevation profile is disabled while the map is fullscreen and enabled again once it
        // is not.
        elevationProfileView?.isEnabled = !fragment.isFullscreen
    }

    /**
     * Writes a user's camera mode choice into the service's follow mode, which the observer from
     * tryRegisterObservers applies back to the map. NONE is not written, so stopping the follow
     * does not change the service value.
     */
    override fun onMapModeChanged(fragment: MapFragment, trackingMode: CameraTrackingMode) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onTrackingModeChanged(). TrackingMode: $trackingMode"
        )
        if (trackingMode == CameraTrackingMode.NONE) {
            return
        }
        var mode = trackingMode
        // While recording is STARTED, FOLLOW_WITH_BEARING is replaced by FOLLOW_WITH_HEADING. For
        // example, choosing bearing mode during a paused recording keeps it, while choosing it
        // during an active one stores heading mode.
        if (mode == CameraTrackingMode.FOLLOW_WITH_BEARING
            && trackService?.getRouteCourseState() == TrackRecorder.RecorderState.STARTED
        ) {
            mode = CameraTrackingMode.FOLLOW_WITH_HEADING
        }
        trackService?.getFollowMode()?.value = mode
    }

    /**
     * The camera button tint follows the map style: dark gray on a dark map, white otherwise.
     * Devices without FAB tint support are skipped.
     */
    override fun setDarkMapStyle(darkStyle: Boolean) {
        super.setDarkMapStyle(darkStyle)
        if (!ViewUtils.supportsFabTint(requireContext())) {
            return
        }
        fabCamera?.backgroundTintList = ContextCompat.getColorStateList(
            requireContext(),
            if (darkStyle) R.color.oa_gray_3f else R.color.oa_white
        )
    }

    /**
     * Adjusts the parent's map configuration for the snackbar and the bottom bar, and animates the
     * tools card and camera button to match. It is called whenever the insets are refreshed, so
     * the fade and movement of both controls are decided here.
     */
    override fun createMapConfig(): SpeedDialOptions {
        val context = context
        val builder = super.createMapConfig().toBuilder()
        // A visible snackbar adds at least 55 dp to the bottom inset. For example, a 40 px
        // snackbar at density 2 adds 110 px, since max(40, 110) is 110.
        if (snackbar?.view?.visibility == View.VISIBLE) {
            val snackbarHeight = snackbar?.view?.measuredHeight ?: 0
            builder.setInsetBottom(
                builder.insetBottom + max(snackbarHeight, DimensionUtils.dpToPx(requireContext(), 55.0f))
            )
        }
        // The top offset is zeroed only when a context exists and the suggestion panel is not on
        // the child back stack.
        if (context != null && childFragmentManager.backStackEntryCount == 0) {
            builder.setOffsetTop(0)
        }

        var alpha = 0.0f
        val translationY: Float
        val translationX: Float
        // A hidden bottom bar hides the controls: alpha stays 0 and both translations are 0.
        // Otherwise the controls show unless the list tab is selected.
        if (bottomBarHost()?.isBottomBarHidden() == true) {
            translationY = 0.0f
            translationX = 0.0f
        } else {
            // The controls are faded out on the list tab, even though they still move with the
            // insets.
            if (navController?.isSelected("item_list") != true) {
                alpha = 1.0f
            }
            translationY = if (hasBottomBar() && context != null) {
                DimensionUtils.bottomBarHeight(context).toFloat() + builder.insetBottom
            } else {
                builder.insetBottom.toFloat()
            }
            // The horizontal shift is half the start inset. For example, a 64 px start inset moves
            // the controls 32 px.
            translationX = builder.insetStart / 2.0f
        }

        // Faded-out controls also stop taking clicks, so taps cannot reach invisible buttons.
        toolsCardView?.isClickable = alpha == 1.0f
        toolsCardView?.animate()?.cancel()
        toolsCardView?.animate()
            ?.alpha(alpha)
            ?.translationX(translationX)
            ?.translationY(-translationY)
            ?.start()

        // A disabled camera button stays half transparent
        val fabAlpha = if (fabCamera?.isEnabled == false && alpha == 1.0f) 0.5f else alpha
        fabCamera?.isClickable = alpha == 1.0f
        fabCamera?.animate()?.cancel()
        fabCamera?.alpha = fabAlpha
        fabCamera?.animate()
            ?.alpha(fabAlpha)
            ?.translationX(translationX)
            ?.translationY(-translationY)
            ?.start()

        return builder.build()
    }

    //
    // MapNavigationFragment
    //
    override fun getDefaultTag(): String {
        return "navigation_item_map"
    }

    /**
     * Builds two tabs, list and map, whose tags "item_list" and "navigation_item_map" are checked
     * elsewhere with isSelected and selectAndNotify. The controller's view hooks are left empty.
     */
    override fun createNavController(): MapNavigationFragment.NavItemController {
        val itemList = MapNavigationFragment.NavItem(
            R.string.list,
            R.drawable.ic_menu_list_group_b_24dp,
            "item_list"
        )
        val itemMap = MapNavigationFragment.NavItem(
            R.string.map,
            R.drawable.ic_menu_map_group_b,
            "navigation_item_map"
        )
        val navItems: MutableList<MapNavigationFragment.NavItem> = ArrayList()
        navItems.add(itemList)
        navItems.add(itemMap)
        return object : MapNavigationFragment.NavItemController(navItems) {
            override fun updateView(item: MapNavigationFragment.NavItem) {
            }

            override fun setClickEnabled(enabled: Boolean) {
            }

            override fun collapseView() {
            }

            override fun hideView() {
            }
        }
    }

    /**
     * Fixed answers: this module never uses list mode, and always shows map controls and a
     * toolbar.
     */
    fun usesListMode(): Boolean {
        return false
    }

    fun showsMapControls(): Boolean {
        return true
    }

    fun showsToolbar(): Boolean {
        return true
    }

    /**
     * A tap on an image snippet of the current track opens the fullscreen gallery at that image's
     * position in track.images. Any other tap, or an image id not found in the track, goes to the
     * default handling.
     */
    override fun onSnippetClicked(fragment: MapFragment, ooiSnippet: OoiSnippet) {
        val track = trackData?.track
        if (track != null && track.images.isNotEmpty() && ooiSnippet.type == OoiType.IMAGE) {
            var clickedImageIndex = -1
            for ((i, image) in track.images.withIndex()) {
                if (image.id == ooiSnippet.id) {
                    clickedImageIndex = i
                    break
                }
            }
            if (clickedImageIndex != -1) {
                navigator().showFragment(
                    ImageFullscreenFragment.createFromSnippetsAt(
                        track.images,
                        clickedImageIndex
                    ), null
                )
                return
            }
        }
        super.onSnippetClicked(fragment, ooiSnippet)
    }

    /**
     * Waypoint snippets get an Edit button that leads to editWaypointSnippet. Every other snippet
     * uses the parent's view.
     */
    override fun getSnippetViewFor(fragment: MapFragment, ooiSnippet: OoiSnippet): View? {
        if (ooiSnippet.type == OoiType.OTHER
            && (ooiSnippet as? OtherSnippet)?.data?.type == OtherSnippetData.Type.WAYPOINT
        ) {
            val layout = ViewUtils.createButtonContainer(requireContext())
            val editButton = ViewUtils.createTextButton(requireContext(), R.string.edit)
            editButton.setOnClickListener { editWaypointSnippet(ooiSnippet) }
            layout.addView(editButton)
            return layout
        }
        return super.getSnippetViewFor(fragment, ooiSnippet)
    }

    /**
     * Starts template tracking from incoming intent data when both a template id and a mode are
     * present, with no share token and no deletion. The parent still handles the data afterwards.
     */
    override fun handleIntentData(intentData: Bundle): Boolean {
        val templateId = intentData.getString("template_id")
        val templateMode =
            intentData.getSerializable("template_mode") as? RecorderTemplates.RecorderMode
        if (templateId != null && templateMode != null) {
            trackService?.startTemplateTracking(
                templateMode,
                templateId,
                null,
                false
            )
        }
        return super.handleIntentData(intentData)
    }

    /**
     * Called when the module becomes visible, to make sure the camera follows the user if it was
     * not tracking.
     */
    fun onModuleShown() {
        withMap { mapInteraction ->
            ensureFollowMode(mapInteraction)
        }
    }

    /**
     * Binds each data grid with the collected data bundle. The route and stats grids are in both
     * this list and routeCourseViews, so they get both kinds of update.
     */
    override fun onDataUpdated(data: DataCollectorBundle) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onDataUpdated()")
        val requests = OAGlide.with(this)
        for (view in dataViews) {
            view.bind(oax(), requests, formatter, data)
        }
    }

    /**
     * Keeps the latest route course for onChanged and the debug report, and rebinds the elevation
     * view and both grids with it.
     */
    override fun onRouteCourseUpdated(routeCourse: RouteCourse) {
        OA.sharedConfiguration?.logger?.d(javaClass.simpleName, "onRouteCourseUpdated()")
        this.routeCourse = routeCourse

        val requests = OAGlide.with(this)
        for (view in routeCourseViews) {
            view.bind(oax(), requests, formatter, routeCourse)
        }
    }

    override fun onStateChanged(
        previous: TrackRecorder.RecorderState,
        current: TrackRecorder.RecorderState
    ) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onStateChanged(). Previous: $previous, current: $current"
        )

        updateTools(current)
    }

    /**
     * Rebuilds the tools card buttons for the recorder state. The tag strings must be exact
     * NotificationAction names, because onActionSelected turns them back with valueOf.
     */
    private fun updateTools(state: TrackRecorder.RecorderState, init: Boolean = false) {
        // Runs only while resumed, not being removed, and before state is saved. Otherwise the
        // change is dropped, so dialog dismissal and view changes never happen after the state is
        // saved.
        if (isResumed && !isRemoving && !isStateSaved) {
            val view = toolsCardView ?: return
            val context = view.context ?: return
            view.clearActions()
            // Any state change closes the navigation-ended dialog.
            dismissDialog("proceed_with_tracking_dialog")
            when (state) {
                TrackRecorder.RecorderState.STARTED -> {
                    // STARTED offers pause and finish, PAUSED offers resume and finish, and
                    // STOPPED offers only start. Any other state leaves the card empty.
                    view.addAction(context.getString(R.string.tourplanner_pause), "PAUSE")
                    view.addAction(context.getString(R.string.finish), "STOP")
                }

                TrackRecorder.RecorderState.PAUSED -> {
                    view.addAction(context.getString(R.string.finish_tracking_btn_resume), "START")
                    view.addAction(context.getString(R.string.finish), "STOP")
                }

                TrackRecorder.RecorderState.STOPPED -> {
                    view.addAction(context.getString(R.string.start), "START")
                }

                else -> {
                }
            }
            // The elevation view's visibility is refreshed together with the buttons. With init
            // set, its metrics are reset as well.
            updateElevationVisibility()
            if (init) {
                elevationProfileView?.updateMetrics(null, null, true)
            }
        }
    }

    /**
     * Receives the tracking data of the currently active [TrackRecorderService].
     */
    override fun onChanged(value: RecorderTemplates.TrackingResults?) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onChanged(). TrackingData Changed"
        )
        // A missing service counts as not recording, so updates then pass through the throttle
        // unchecked.
        val bRecording = trackService?.isRouteCourseActive() ?: false
        // The mode comes from the tracking settings rather than from the result. For example, a
        // NAVIGATION setting on a device with navigation disabled does not count as navigating.
        recorderMode = trackingSettings.recorderMode
        val bNavigating = NavigationFeature.isNavigationEnabled(requireContext())
            && recorderMode == RecorderTemplates.RecorderMode.NAVIGATION

        // Throttle updates while recording
        val sinceLastUpdate = System.currentTimeMillis() - lastUpdateTime
        // While recording, updates closer together than the limit are dropped: 5000 ms on the list
        // tab, 1000 ms otherwise. For example, an update 700 ms after the last one on the map tab
        // is skipped, while on the list tab one 3000 ms later is still skipped.
        val timeLimit = if (navController?.isSelected("item_list") == true) 5000 else 1000
        if (bRecording && sinceLastUpdate < timeLimit) {
            Logger2.log(
                TrackRecorderModuleFragment::class.java.name,
                "Skipping track update, last update was $sinceLastUpdate ago"
            )
            return
        }
        // The time stamp is updated only for accepted updates, so the limit counts from the last
        // update that was actually shown.
        lastUpdateTime = System.currentTimeMillis()
        trackData = value

        // The toolbar title, menu items and elevation pages are refreshed before the map data,
        // using the trackData stored just above.
        refreshTrackingUi()

        val collection = value?.collection
        val track = value?.track
        // Map content is built only while recording with a track. A track present while not
        // recording falls into the else branch, which disables the camera button.
        if (track != null && bRecording) {
            ooiId = track.id

            // Without any camera the button is removed from the layout. With one, it is enabled
            // and made fully opaque again.
            val hasCamera =
                context?.packageManager?.hasSystemFeature("android.hardware.camera.any") == true
            if (hasCamera) {
                if (fabCamera?.isEnabled == false) {
                    fabCamera?.alpha = 1.0f
                    fabCamera?.isEnabled = true
                }
            } else {
                fabCamera?.visibility = View.GONE
            }

            elevationProfileView
                ?.bindOoi(oax(), OAGlide.with(this), formatter, track)

            // Images
            val snippets: MutableMap<OoiSnippet, List<MapFeature>?> = track.images.map {
                (it as OoiSnippet) to MapFeatures.imageOverlays(
                    requireContext(),
                    it,
                    LayerType.GEOJSON_IMAGE_ICONS
                )
            }.toMap().toMutableMap()

            // Waypoints
            snippets.putAll(
                SnippetFactory.fromWaypoints(requireContext(), track.waypoints)
                    .map { it to MapFeatures.snippetOverlays(requireContext(), it) }
                    .toMap()
            )

            // Track geometry, template and beeline
            val trackFeatures: MutableList<MapFeature> =
                MapFeatures.trackOverlays(requireContext(), track, LayerType.GEOJSON_TRACKING, false)
                    ?.toMutableList() ?: ArrayList()
            // Template overlays are shown only when the result carries a collection. The crossings
            // and the location line below also depend on it.
            if (collection != null) {
                trackFeatures.addAll(MapFeatures.templateOverlays(collection))
                // In navigation, crossing features of the template become snippets without
                // overlays, mapped to null.
                if (bNavigating) {
                    val crossings = collection.features.filter {
                        NavigationUtils.isCrossingFeature(it, null)
                    }
                    snippets.putAll(
                        SnippetFactory.fromCrossings(requireContext(), crossings)
                            .map { it to null }
                            .toMap()
                    )
                }
                // The line between the raw and the matched location is drawn when the route course
                // is off the route, or always when map matching is enabled in debug settings.
                val currentRouteCourse = routeCourse
                if (currentRouteCourse != null) {
                    val debugSettings = OAApplication.getServices(context)
                    val useMapMatching = debugSettings?.isMapMatchingEnabled() ?: false
                    if (!currentRouteCourse.onRoute || useMapMatching) {
                        trackFeatures.addAll(
                            MapFeatures.lineOverlays(
                                currentRouteCourse.locationMatch.rawLocation.toApiLocation(),
                                currentRouteCourse.locationMatch.matchedLocation.toApiLocation(),
                                currentRouteCourse.onRoute
                            )
                        )
                    }
                }
            }

            // The track is the only detailed object, paired with all of its geometry, template and
            // line overlays.
            val features = mapOf<OoiDetailed, List<MapFeature>?>(track to trackFeatures.toList())
            snippetViewModel.setSnippetData(snippets)
            snippetViewModel.setDetailedData(features)
        } else {
            // Without an active recording, the track id is cleared, which makes pickedImageAdded
            // return early, and the camera button is greyed out and disabled.
            ooiId = null
            fabCamera?.alpha = 0.5f
            fabCamera?.isEnabled = false
        }
        updateElevationVisibility()
        // When not recording, all snippet and detailed data is cleared from the map, even when a
        // track result arrived.
        if (!bRecording) {
            snippetViewModel.clearSnippetData(); snippetViewModel.clearDetailedData()
        }
    }

    /**
     * Shows the navigation grid as the first elevation page only in NAVIGATION mode and keeps the
     * page's template in step with the result's collection. In any other mode the page is removed
     * and the template cleared.
     */
    private fun updateNavigationTemplate(
        mode: RecorderTemplates.RecorderMode,
        model: RecorderTemplates.TrackingResults?
    ) {
        if (mode == RecorderTemplates.RecorderMode.NAVIGATION) {
            // The page index saved before recreation is restored only when the page was just
            // added. On later updates the template is reset only when it differs from the current
            // collection.
            if (addElevationPage(routeGrid)) {
                elevationProfileView?.setTemplate(model?.collection)
                restoreElevationPage()
            } else {
                if (elevationProfileView?.template != model?.collection) {
                    elevationProfileView?.setTemplate(model?.collection)
                }
            }
        } else if (removeElevationPage(routeGrid)) {
            elevationProfileView?.setTemplate(null)
        }
    }

    /**
     * Returns false when there is no view or no elevation view, and otherwise whatever addPage
     * reports. The index defaults to 0, the first page.
     */
    private fun addElevationPage(view: View?, index: Int? = null): Boolean {
        if (view == null) {
            return false
        }
        return elevationProfileView?.addPage(index ?: 0, view) ?: false
    }

    private fun removeElevationPage(view: View?): Boolean {
        if (view == null) {
            return false
        }
        return elevationProfileView?.removePage(view) ?: false
    }

    /**
     * Applies the index saved before recreation once, since it is set back to null before any
     * other step.
     */
    private fun restoreElevationPage() {
        val pageIndex = elevationPageIndex
        elevationPageIndex = null
        if (pageIndex == null) {
            if (elevationProfileView?.isDrawerOpen == false) {
                elevationProfileView?.setDrawerOpen(false)
                return
            }
        }
        // A negative saved index, which is -1 for a drawer closed at save time, applies no page. A
        // non-negative one selects that page.
        if (pageIndex != null && pageIndex >= 0) {
            if (elevationProfileView?.isDrawerOpen == false) {
                elevationProfileView?.setDrawerOpen(false)
            }
            elevationProfileView?.setPageIndex(pageIndex)
        }
    }

    /**
     * The title reads as a navigation start in NAVIGATION mode and as tracking in any other mode.
     */
    private fun updateStartLabel(mode: RecorderTemplates.RecorderMode) {
        setTitle2(
            getString(
                if (mode == RecorderTemplates.RecorderMode.NAVIGATION) R.string.nav_start_short
                else R.string.notification_channel_tracking
            )
        )
    }

    /**
     * Sets which toolbar items each mode shows. NAVIGATION and TEMPLATE both show the remove item
     * with their own title, only NAVIGATION shows the report and voice items, and the add-waypoint
     * item shows in every mode only while recording is STARTED.
     */
    private fun updateMenuItems(mode: RecorderTemplates.RecorderMode) {
        val deleteMenuItem = toolbar?.menu?.findItem(R.id.item_delete_template)
        val debugMenu = toolbar?.menu?.findItem(R.id.item_send_report)
        val navigationTtsMenu = toolbar?.menu?.findItem(R.id.item_enable_navigation_tts)
        val addWaypointMenu = toolbar?.menu?.findItem(R.id.item_create_waypoint)

        when (mode) {
            RecorderTemplates.RecorderMode.NAVIGATION -> {
                deleteMenuItem?.title = getString(R.string.nav_end)
                deleteMenuItem?.isVisible = true
                debugMenu?.isVisible = true
                navigationTtsMenu?.isVisible = true
                addWaypointMenu?.isVisible =
                    trackService?.getRouteCourseState() == TrackRecorder.RecorderState.STARTED
            }

            RecorderTemplates.RecorderMode.TEMPLATE -> {
                deleteMenuItem?.title = getString(R.string.remove_template)
                deleteMenuItem?.isVisible = true
                debugMenu?.isVisible = false
                navigationTtsMenu?.isVisible = false
                addWaypointMenu?.isVisible =
                    trackService?.getRouteCourseState() == TrackRecorder.RecorderState.STARTED
            }

            RecorderTemplates.RecorderMode.NONE -> {
                deleteMenuItem?.isVisible = false
                debugMenu?.isVisible = false
                navigationTtsMenu?.isVisible = false
                addWaypointMenu?.isVisible =
                    trackService?.getRouteCourseState() == TrackRecorder.RecorderState.STARTED
            }

            else -> {
            }
        }
    }

    /**
     * A null recorder mode in the settings is treated as NONE for the title, the menu and the
     * elevation pages.
     */
    private fun refreshTrackingUi() {
        val mode = trackingSettings.recorderMode ?: RecorderTemplates.RecorderMode.NONE

        updateStartLabel(mode)
        updateMenuItems(mode)
        updateNavigationTemplate(mode, trackData)
    }

    /**
     * Shown on the child fragment manager under the tag "install_tts_data_dialog".
     */
    private fun showTtsInstallDialog() {
        val installMissingTtsDialog = AlertDialogFragment.builder()
            .setMessage(getString(R.string.voice_output_missing_package))
            .setPositiveButton(getString(R.string.yes))
            .setNegativeButton(getString(R.string.no))
            .create()
        installMissingTtsDialog.show(childFragmentManager, "install_tts_data_dialog")
    }

    /**
     * These tracking callbacks are required by TrackRecorder.TrackingListener, but this screen
     * does nothing on them.
     */
    override fun onGPSSignalStateChanged(hasExpectedSignal: Boolean, fixed: Boolean) {}

    override fun onLocationsUpdated(locations: List<Location>) {}

    override fun onTrackingThresholdCrossed(above: Boolean) {}

    /**
     * Each tool button press gives a light vibration before its action runs.
     */
    override fun onActionSelected(tag: String) {
        VibrationHelper.vibrateLight(requireContext())

        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onToolActionClick(). Tag: $tag"
        )

        // valueOf throws IllegalArgumentException for a tag that is not a NotificationAction name.
        // The tags come from updateTools, which uses only START, PAUSE and STOP.
        when (TrackRecorderService.NotificationAction.valueOf(tag)) {
            TrackRecorderService.NotificationAction.START -> tryStartRecording()
            TrackRecorderService.NotificationAction.PAUSE -> pauseRecording()
            TrackRecorderService.NotificationAction.STOP -> stopRecording()
            else -> {}
        }
    }

    /**
     * Only one dialog is shown at a time, checked by tag. Its negative button stops recording in
     * onButtonClick, and updateTools closes it on the next state change.
     */
    private fun showNavigationEndedDialog() {
        if (childFragmentManager.findFragmentByTag("proceed_with_tracking_dialog") == null) {
            val dialogFragment = AlertDialogFragment.builder()
                .setTitle(getString(NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID))
                .setMessage(getString(NavigationUtils.ENDED_NAVIGATION_TEXT_RES_ID))
                .setCancelable(false)
                .setPositiveButton(getString(NavigationUtils.PROCEED_TEXT_RES_ID))
                .setNegativeButton(getString(NavigationUtils.STOP_TEXT_RES_ID))
                .create()
            showDialog(
                dialogFragment,
                "proceed_with_tracking_dialog"
            )
        }
    }

    private fun showNavigationEndedToast() {
        Toast.makeText(
            requireContext(),
            getString(
                NavigationUtils.ENDED_NAVIGATION_HEAD_RES_ID
            ),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Checks in order: login, optional help pages, location permission, location services, GPS
     * hardware, project region, power saving, and background restriction. Only then does recording
     * start. Every failed check ends with a login screen, a help page, a dialog, a toast or a
     * pending permission request instead.
     */
    private fun tryStartRecording() {
        AccountUtils.checkLogin(
            this
        ) { isLoggedIn: Boolean ->
            OA.sharedConfiguration?.logger?.d(
                javaClass.simpleName,
                "tryStartRecording(). LoggedIn: $isLoggedIn"
            )
            if (!isLoggedIn) {
                OoiNavigation.showLogin(this)
                return@checkLogin
            }
            val dialogSettings = DialogSettings(
                requireContext().applicationContext
            )
            // The map lock help page is shown when its flag in the tracking settings and the
            // dialog counter allow it, and is then suppressed. The flow continues afterwards, so
            // recording can still start.
            if (trackingSettings.mapLockCyclingKnowledgePagePending
                && dialogSettings.hasBeenShownAtLeast("map_lock_cycling_knowledge_page", 1)
            ) {
                val payload = KnowledgePageFragment.Config(
                    OoiNavigation.HelpPage.MAP_LOCK_CYCLING,
                    KnowledgePageFragment.ButtonAction.MAP_LOCK
                )
                OoiNavigation.showKnowledgePage(this, payload)
                dialogSettings.suppressDialog("map_lock_cycling_knowledge_page")
            }
            // The autostart help page does stop the flow. The user has to press start again after
            // it.
            if (AutostartIntents.hasHuaweiAutostart(requireContext())
                && dialogSettings.hasBeenShownAtLeast("help_page_huawei_tracking", 1)
            ) {
                val payload = KnowledgePageFragment.Config(
                    OoiNavigation.HelpPage.HUAWEI_SETTINGS,
                    KnowledgePageFragment.ButtonAction.OPEN_HUAWEI_SETTINGS
                )
                OoiNavigation.showKnowledgePage(this, payload)
                dialogSettings.suppressDialog("help_page_huawei_tracking")
                return@checkLogin
            }
            // When permission is not yet granted, the request is left to run, and
            // onRequestPermissionsResult calls this method again once it is granted.
            if (PermissionHelper.requestLocationPermission(this)) {
                if (LocationHelper.isLocationEnabled(requireContext())) {
                    // A device without built-in GPS gets a warning toast but records anyway.
                    if (!LocationHelper.hasGps(requireContext())) {
                        Toast.makeText(
                            this@TrackRecorderModuleFragment.context, R.string.no_build_in_GPS,
                            Toast.LENGTH_LONG
                        ).show()
                        startRecording()
                    } else {
                        val lastKnownLocation = LocationHelper.lastKnownLocation(this.context)
                        // An unknown last location is treated as inside the region. Only a known
                        // position outside the project region blocks recording, with a toast.
                        if (lastKnownLocation == null
                            || !ElevationCalculator.isOutsideProjectRegion(
                                this.context,
                                lastKnownLocation.toApiLocation()
                            )
                        ) {
                            val powerManager =
                                activity?.getSystemService(Context.POWER_SERVICE) as PowerManager
                            val activityManager =
                                activity?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                            // Power saving is checked before background restriction, so at most
                            // one of the two dialogs appears. The restriction check needs API 28
                            // or higher.
                            if (powerManager.isPowerSaveMode) {
                                val dialog = AlertDialogFragment.builder()
                                    .setTitle(getString(R.string.alert_power_saving_head))
                                    .setMessage(getString(R.string.alert_power_saving_text))
                                    .setPositiveButton(getString(R.string.settings))
                                    .setNeutralButton(getString(R.string.cancel))
                                    .create()
                                showDialog(
                                    dialog,
                                    "power_save_dialog"
                                )
                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                && activityManager.isBackgroundRestricted
                            ) {
                                val dialog = AlertDialogFragment.builder()
                                    .setTitle(getString(R.string.alert_power_saving_head))
                                    .setMessage(getString(R.string.trackrecording_alertrestricted_text))
                                    .setPositiveButton(getString(R.string.settings))
                                    .setNeutralButton(getString(R.string.cancel))
                                    .create()
                                showDialog(
                                    dialog, "battery_usage_restricted_dialog"
                                )
                            } else {
                                startRecording()
                            }
                        } else {
                            Toast.makeText(
                                this@TrackRecorderModuleFragment.context,
                                R.string.alert_trackrecorder_not_in_project_bounds,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Routes dialog button presses by the tag the dialog was shown with. Dialogs without a tag,
     * and unknown tags, only get the parent's handling.
     */
    override fun onButtonClick(caller: AlertDialogFragment, type: Int) {
        super.onButtonClick(caller, type)
        val dialogTag = caller.tag
            ?: return
        when (dialogTag) {
            "camera_not_logged_in_dialog" -> {
                if (type == DialogInterface.BUTTON_POSITIVE) {
                    OoiNavigation.showLogin(this)
                }
            }

            "battery_usage_restricted_dialog" -> {
                if (type == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(AppNavigation.batterySettingsIntent(requireContext()))
                }
            }

            "track_recorder_nav_error" -> {
                if (type == DialogInterface.BUTTON_POSITIVE) {
                    // Retry as plain tracking
                    val fragment = newInstanceWithArgs(
                        requireContext(),
                        RecorderTemplates.RecorderMode.TEMPLATE,
                        trackService?.getActiveTrackId(),
                        isArchivedTemplate = false,
                        tryStartDirectly = true
                    )
                    // The retry fragment's arguments are copied into an intent, so the navigator
                    // can reopen the recorder module through its intent route. When openIntent
                    // returns false, the fragment is shown directly. With no active track id the
                    // retry mode falls back to NONE.
                    val changedIntent = Intent()
                    fragment.arguments?.let {
                        changedIntent.putExtras(it)
                    }
                    if (!navigator().openIntent(
                            MenuType.TRACK_RECORDER,
                            changedIntent
                        )
                    ) {
                        navigator().showFragment(fragment, null)
                    }
                }
            }

            "resume_crashed_tracking_dialog" -> {
                // Positive continues the stored session after a crash. Any other button clears the
                // active track.
                if (type == DialogInterface.BUTTON_POSITIVE) {
                    trackService?.startStoredTrack()
                } else {
                    trackService?.clearActiveTrack()
                }
            }

            "power_save_dialog" -> {
                if (type == DialogInterface.BUTTON_POSITIVE) {
                    startActivity(AppNavigation.powerSaveSettingsIntent(requireContext()))
                }
            }

            "proceed_with_tracking_dialog" -> {
                // In the navigation-ended dialog, only the stop button acts. It pauses recording
                // and opens the end-of-track overview.
                if (type == DialogInterface.BUTTON_NEGATIVE) {
                    stopRecording()
                }
            }
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        return OoiNavigation.handleMenuItem(this, menuItem)
    }

    /**
     * Visibility and insets are changed only on a real transition, so repeated calls with the same
     * state do not refresh the insets again.
     */
    private fun updateElevationVisibility() {
        if (trackService?.isRouteCourseActive() ?: false) {
            if (elevationProfileView?.visibility != View.VISIBLE) {
                elevationProfileView?.visibility = View.VISIBLE
                insetsProvider?.update()
            }
        } else {
            if (elevationProfileView?.visibility != View.GONE) {
                elevationProfileView?.visibility = View.GONE
                insetsProvider?.update()
            }
        }
    }

    override fun onWaypointDeleted(fragment: EditWaypointSheet, segmentId: String) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onDeleteRequested(). SegmentId: $segmentId"
        )
        trackService?.deleteTrack(segmentId)
    }

    /**
     * A null segment id comes from the create-waypoint menu and is replaced by the segment
     * currently being recorded. Without one, the waypoint is dropped.
     */
    override fun onWaypointSaved(
        fragment: EditWaypointSheet,
        segmentId: String?,
        waypointName: String,
        wptIcon: WaypointIcon,
        wptDesc: String?
    ) {
        val waypointSegmentId = segmentId ?: (trackService?.getRecordedSegment()?.id ?: return)

        trackService?.addWaypoint(
            waypointSegmentId,
            waypointName,
            wptIcon,
            wptDesc
        )
    }

    /**
     * Adding the image waits for the user lookup. The true return value is given back to the
     * dialog right away.
     */
    override fun onImagePicked(
        fragment: AddImageDialog,
        imageUri: Uri,
        location: Location?
    ): Boolean {
        AccountUtils.requestUser(this) { user: User? ->
            pickedImageAdded(imageUri, location, user)
        }
        return true
    }

    private fun pickedImageAdded(imageUri: Uri, location: Location?, user: User?) {
        // Images need the id of the recording track as their parent, so a pick made while not
        // recording is dropped without a toast.
        val oid = ooiId ?: return
        // While recording is STARTED, the image takes the last coordinate of the recorded path.
        // Otherwise it uses the picked location, then the last known location, and may stay null
        // when neither exists.
        val mpoint: ApiLocation? = if (trackService?.getRouteCourseState() == TrackRecorder.RecorderState.STARTED) {
            trackData?.track?.path?.asGeoJson()?.joinedCoordinates()?.lastOrNull()
        } else {
            location?.let { it.toApiLocation() }
                ?: LocationHelper.lastKnownLocation(context)?.let { it.toApiLocation() }
        }

        // The image is created through the repository's image manager with its URI and parent id,
        // and tagged as a gallery image carrying the user's author and source meta.
        val imageSummaryManager = RepositoryManager.instance(context).images
        val params = Bundle()
        params.putString("image_uri", imageUri.toString())
        params.putString("parent_id", oid)
        val image = imageSummaryManager.newItem(params).newBuilder()
            .point(mpoint)
            .addRelation(ImageSnippet.Relation.IS_GALLERY)
            .meta(
                Meta.builder()
                    .author(user?.meta?.author)
                    .source(user?.meta?.source)
                    .build()
            )
            .build()
        // Without a bound service the image waits in pendingImages
        val success = trackService?.addImage(image) ?: false
        if (!success) pendingImages.add(image)
        Toast.makeText(requireContext(), R.string.alert_image_success_text, Toast.LENGTH_SHORT).show()
    }

    /**
     * An empty selection returns without a toast. Each image the service does not accept is kept
     * in pendingImages until the next connection.
     */
    override fun onImagesSelected(fragment: AddImageDialog, images: List<Image>) {
        OA.sharedConfiguration?.logger?.d(
            javaClass.simpleName,
            "onAddedImages(). Image-Size: " + images.size
        )
        if (images.isEmpty()) {
            return
        }

        for (image in images) {
            val success =
                trackService?.addImage(image) ?: false
            if (!success) {
                pendingImages.add(image)
            }
        }
        Toast.makeText(requireContext(), R.string.alert_image_success_text, Toast.LENGTH_SHORT)
            .show()
    }

    /**
     * Creates the snackbar on first use and otherwise updates the existing one. The bottom bar
     * height, or 0 when the bar is hidden, is used as the snackbar's offset.
     */
    private fun showOrUpdateSnackbar(text: String, indeterminate: Boolean): Snackbar? {
        val navigationHeight = if (bottomBarHost()?.isBottomBarHidden() == true) {
            0
        } else DimensionUtils.bottomBarHeight(requireContext())
        val currentSnackbar = snackbar
        if (currentSnackbar == null) {
            val contentView = view
            if (contentView != null) {
                // The snackbar is anchored above the bottom bar
                val rootView = contentView.parent as ViewGroup
                // A full-size wrapper is added to the parent of the fragment view, holding an
                // empty TextView of bottom-bar height pinned to the bottom, so the snackbar sits
                // just above the bottom bar.
                val wrapperLayout = RelativeLayout(context)
                wrapperLayout.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                val snackbarContainerView = TextView(context)
                snackbarContainerView.id = View.generateViewId()
                val layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    navigationHeight
                )
                // The anchor sits at the parent's bottom edge. With the bottom bar hidden its
                // height is 0 and the snackbar rests at the bottom.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                snackbarContainerView.layoutParams = layoutParams
                wrapperLayout.addView(snackbarContainerView)
                rootView.addView(wrapperLayout)
                snackbar = ViewUtils.createSnackbar(
                    requireContext(),
                    snackbarContainerView,
                    text,
                    indeterminate,
                    navigationHeight
                )

                snackbar?.setAnchorView(snackbarContainerView)
                snackbar?.view?.elevation = 0f
            }
        } else {
            // An existing snackbar is updated with the new text and offset without being created
            // again.
            ViewUtils.updateSnackbar(currentSnackbar, text, indeterminate, navigationHeight)
        }
        return snackbar
    }

    //
    // EndTrackOverviewFragment.Listener
    //
    override fun onPrimaryAction() {
        // Confirming the end-of-track overview counts the tour end and stops the route course in
        // the service.
        AnalyticsFacade.trackTourEnd()
        trackService?.stopRouteCourse()
    }

    override fun onSecondaryAction() {
        // Going back from the overview resumes the route course that stopRecording paused.
        trackService?.startRouteCourse()
    }

    /**
     * Fades the tools card and the camera button out while the elevation drawer is open and back
     * in when it closes, then lets the parent listener run.
     */
    class ElevationProfileCallback(val fragment: TrackRecorderModuleFragment) :
        OoiElevationProfileView.MapMarkerListener(fragment) {

        override fun onClosed() {
            setToolsVisible(true)
            super.onClosed()
        }

        override fun onOpened() {
            setToolsVisible(false)
            super.onOpened()
        }

        /**
         * Only runs in portrait, outside multi-window mode, and while the fragment is safe to use.
         * In any other layout the controls stay as they are.
         */
        fun setToolsVisible(visible: Boolean) {
            if (FragmentUtils.isSafe(fragment)) {
                if (ViewUtils.isPortrait(fragment.requireContext())
                    && !ViewUtils.isInMultiWindow(fragment.requireActivity())
                ) {
                    // The camera button is animated only once a tracking result exists. Otherwise
                    // just the tools card fades.
                    val animatedViews = (if (fragment.trackData != null) {
                        listOf(fragment.toolsCardView, fragment.fabCamera)
                    } else {
                        listOf(fragment.toolsCardView)
                    }).filterNotNull()
                    for (view in animatedViews) {
                        // Views are made visible before they fade, so a fade-in starts from a
                        // shown view. A fade-out ends with GONE after 200 ms, which also removes
                        // the view from layout.
                        view.visibility = View.VISIBLE
                        view.animate().setDuration(200L).alpha(if (visible) 1f else 0f)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    view.visibility = if (visible) View.VISIBLE else View.GONE
                                }
                            })
                    }
                }
            }
        }
    }
}
