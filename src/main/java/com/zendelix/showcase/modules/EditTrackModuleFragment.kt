/*
 * Edits a single track: its short description, category, publish state and crop, with an elevation
 * profile shown above the form, and saves through the shared EditOoiViewModel. The fragment must
 * be built by newInstance so that onCreate finds the track id, origin and end-tracking flag in its
 * arguments. onCreateView wires each input to viewModel.applyBuilder, and bindOoi pushes each
 * model update back into the views and may raise the gallery-image, permission or Health Connect
 * prompts. Dialog results come back through onButtonClick and onRemoved, keyed by dialog tag.
 * Converting to a route saves with CUSTOM_ACTION, imports the track through TrackImportViewModel
 * and opens the tour editor when the import is done.
 */
package com.zendelix.showcase.modules

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.MapOverlayType
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.settings.DialogSettings
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import de.geomobile.tourinfo.R
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TrackEditViewModel
import app.viewmodel.TrackImportViewModel
import account.AccountDialogFragment
import app.dialog2.AlertDialogFragment
import app.dialog2.BaseDialogFragment
import app.extensions.findConsentSetting
import app.extensions.pathMetrics
import app.extensions.routePath
import app.extensions.textsBuilder
import app.healthconnect.HealthConnectManager
import app.healthconnect.HealthConnectPermissions
import app.image.ImageFileUtils
import app.image.PhotosPermissionPrompt
import app.log.ColorUtils
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import app.log.ViewHelpers
import app.menu.MenuType
import app.common.CopyFileDialogFragment
import app.livedata.CategoryTreeType
import app.permissions.PermissionHelper
import ui.categories.CategoryPickerFragment
import inappreview.ReviewDialogs
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * Besides editing, it receives category picks, dialog removal, copied-file results and account
 * dialog buttons through the listener interfaces it implements.
 */
class EditTrackModuleFragment : EditOoiFragment<Track, Track.Builder>(),
    CategoryPickerFragment.SelectionListener, BaseDialogFragment.RemovalListener,
    CopyFileDialogFragment.ResultListener, AccountDialogFragment.Listener {
    /**
     * Read from the "show_end_tracking_version" argument; when true it hides the short
     * description, replaces the publish switch with the auto-publish consent switch and allows the
     * gallery-image offer in bindOoi.
     */
    private var showEndTrackingVersion = false
    /**
     * Set in onCreate and never null afterwards; it picks the save message, whether saving goes
     * through Health Connect and the review dialog, and where showSavedAndClose navigates.
     */
    private var origin: Origin? = null

    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var shortDescriptionInput: EditText? = null
    private var shortDescriptionLayout: FloatingLabelLayout? = null
    private var categoryButton: SelectionButton? = null
    /**
     * Built in code rather than taken from the layout; bindOoi shows it only while the track still
     * holds uncut original geometry.
     */
    private var undoCropButton: StandardButton? = null
    private var communityHeader: TextView? = null
    private var publishSwitch: Switch? = null
    private var autoPublishSwitch: Switch? = null
    /**
     * Registered in onCreate, because a permission launcher has to be registered before the
     * fragment is started.
     */
    private var healthConnectHelper: HealthConnectPermissions? = null
    /**
     * Assigned in onCreate; showSavedAndClose writes the pending map-lock flag into it.
     */
    private lateinit var trackingSettings: TrackRecorderSettings

    /**
     * The last track passed to bindOoi; it stays null until the first bind and is used for
     * cropping, Health Connect export, image metadata and the gallery time window.
     */
    private var track: Track? = null
    /**
     * The same instance that createViewModel hands to the base class, kept with its concrete type
     * for the track-only calls.
     */
    private lateinit var editTrackViewModel: TrackEditViewModel
    private lateinit var convertTrackToRouteViewModel: TrackImportViewModel

    /**
     * The base class uses the returned model as viewModel, and the typed reference stays available
     * for replaceWithOriginalPath, resolveImage and the user calls.
     */
    override fun createViewModel(): EditOoiViewModel<Track, Track.Builder> {
        editTrackViewModel = ViewModelProvider(this).get<TrackEditViewModel>(
            TrackEditViewModel::class.java
        )

        return editTrackViewModel
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.layout_edit_track
    }

    override fun getDeleteConfirmRes(): Int {
        return R.string.delete_track_alert
    }

    override fun getDeleteTitleRes(): Int {
        return R.string.delete_track
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    override fun getSaveMessageRes(): Int {
        // Only EDIT_TRACK gets a save message; the TRACK_RECORDER origin gets -1 instead of a
        // string resource.
        return if (this.origin == Origin.EDIT_TRACK) R.string.alert_save_text else -1
    }

    override fun getEditButtonTextRes(): Int {
        return R.string.crop_track
    }

    /**
     * Does nothing until a track with an id has been bound.
     */
    override fun openGeometryEditor() {
        track?.id?.let { id ->
            navigator().navigate(TrackCropFragment.createFragment(id), null)
        }
    }

    /**
     * Runs on each model update; a null track skips all view updates and only clears the stored
     * track.
     */
    override fun bindOoi(track: Track?) {
        if (track != null) {
            LabelTextViews.setTextIfUnfocused(shortDescriptionInput, track.texts?.short)
            categoryButton?.setSubText(track.category?.title)

            val icon = track.category?.icon
            if (icon != null) {
                val iconId: String? = icon.id
                if (iconId != null) {
                    val oaImage = OAImage.builder(iconId).build()
                    // The icon loads asynchronously, and when it arrives it is tinted with the
                    // icon color read from the track captured by this bind.
                    OAGlide.with(this)
                        .load(oaImage)
                        .into<SimpleTarget<Drawable?>>(object : SimpleTarget<Drawable?>() {
                            public override fun onResourceReady(
                                resource: Drawable?,
                                transition: Transition<in Drawable?>?
                            ) {
                                categoryButton?.setIcon(
                                    resource,
                                    ColorUtils.parseColor(track.category?.icon?.color)
                                )
                            }
                        })
                }
            }

            elevationProfileView?.bind(oax(), OAGlide.with(this), formatter, track)

            // The switch is checked only when the workflow state is PUBLISHED.
            publishSwitch?.setChecked(track.meta?.workflow == Meta.WorkflowState.PUBLISHED)

            // If cropping changed the track - show 'undo crop button'.
            track.path?.meta?.summary?.let { summary ->
                val start = summary.cutStartTime
                val end = summary.cutEndTime
                // Both cut times must be present and non-negative, start must come before end, and
                // the original path must still exist; for example start 0 and end 5000 shows the
                // button, while 5000 and 5000 hides it. Without a summary the visibility is left
                // unchanged.
                if (start != null && end != null && start >= 0L && end >= 0L
                    && start < end && track.path?.original != null
                ) {
                    undoCropButton?.visibility = View.VISIBLE
                } else {
                    undoCropButton?.visibility = View.GONE
                }
            }

            // Applies only when the dms__enabled flag is on and the track is not owned by the
            // user; the switch is then enabled only if the track carries the PUBLISH permission.
            if (resources.getBoolean(R.bool.dms__enabled)) {
                if (!RepositoryManager.instance(requireContext()).utils()
                        .isOwnedContent(track)
                ) {
                    publishSwitch?.setEnabled(
                        track.meta?.permissions?.contains(
                            Permission.PUBLISH
                        ) == true
                    )
                }
            }

            // Check if images where found in the gallery near the track
            var permissionPromptShown = false

            // The gallery offer runs only in the end-tracking version, only while both dialog
            // settings are enabled, and only while this.track is still null, which is true until a
            // non-null track has been bound because the field is assigned at the end of this
            // method.
            if (showEndTrackingVersion) {
                val dialogSettings = DialogSettings(requireContext())
                if (dialogSettings.isDialogEnabled("end_track_found_images_in_gallery_knowledge_page")) {
                    val dialogSettings2 = DialogSettings(requireContext())
                    if (dialogSettings2.isDialogEnabled("end_track_found_images_in_gallery_dialog  ")
                        && (this.track == null)
                    ) {
                        if (!PermissionHelper.hasStoragePermission(requireContext())) {
                            // Without storage permission the permission prompt is shown instead of
                            // the offer, and the flag stops the Health Connect prompt from opening
                            // on top of it during the same bind.
                            permissionPromptShown = true
                            showDialog(
                                PhotosPermissionPrompt.FACTORY.createFragment(),
                                "add_images_request_permission_dialog"
                            )
                        } else offerFoundImages(track)
                    }
                }
            }

            if (!permissionPromptShown && context != null && HealthConnectManager[requireContext()]
                    .isEnabled()
            ) {
                // The permission check runs on Dispatchers.Default; context is read again inside
                // the coroutine because the fragment may have been detached by the time it starts.
                lifecycleScope.launch {
                    val context = context
                    if (context != null) {
                        val allPermissionsGranted: Boolean =
                            withContext(Dispatchers.Default) {
                                HealthConnectPermissions.hasAllPermissions(
                                    context
                                )
                            }
                        if (!allPermissionsGranted) {
                            val dialog = AlertDialogFragment.FACTORY.newBuilder()
                                .setTitle("Health Connect")
                                .setMessage(getString(R.string.healthConnect_prompt))
                                .setPositiveButton(getString(R.string.connectedAccounts_connect))
                                .setNegativeButton(getString(R.string.no))
                                .setCancelable(true)
                                .setCancelableOnTouchOutside(true)
                                .create()
                            // The user's answer is handled in onButtonClick under the
                            // "health_connect_dialog" tag.
                            showDialog(dialog, "health_connect_dialog")
                        }
                    }
                }
            }
        }

        // The assignment comes after the gallery check, so that check still sees the track from
        // the previous bind.
        this.track = track
    }

    /**
     * Only the first selected tree is used, and an empty selection changes nothing. GPX and
     * recorded tracks keep their geometry; any other input type has its path re-routed for the new
     * category, and its metrics are recomputed from the new path.
     */
    override fun onTreesSelected(list: List<CategoryTree>) {
        val newCategory = list.firstOrNull() ?: return
        viewModel.applyBuilder { b, d ->
            b.category(newCategory)
            if (d.path.meta.inputType != InputType.GPX && d.path.meta.inputType != InputType.RECORDED) {
                val newPath = d.path.routePath(newCategory)
                b.path(newPath)
                b.metrics(newPath.pathMetrics())
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments?.getString("ooi_id") == null) {
            // The "ooi_id" argument is mandatory, so a fragment not built through newInstance
            // fails as soon as it is created.
            throw RuntimeException("Cant be started without id argument")
        }

        val origin = arguments?.getSerializable("arg_origin") as Origin?
        this.origin = origin ?: Origin.EDIT_TRACK
        this.showEndTrackingVersion =
            arguments?.getBoolean("show_end_tracking_version") ?: false
        this.convertTrackToRouteViewModel = ViewModelProvider(this)[TrackImportViewModel::class.java]

        trackingSettings = TrackRecorderSettings(requireContext())
        this.healthConnectHelper = HealthConnectPermissions()
        healthConnectHelper!!.registerPermissionLauncher(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // When the base class produced no view, nothing below is wired and the fragment has no
        // content.
        val base = super.onCreateView(inflater, container, savedInstanceState)
        if (base == null) {
            return null
        }
        val viewFinder = LayoutHolder(base)

        // The right toolbar button is hidden; the left one becomes the save button further down.
        rightButton?.visibility = View.GONE

        // The scroll margin and the elevation profile are set up only when the root is a
        // CoordinatorLayout.
        val root = viewFinder.root as? CoordinatorLayout
        if (root != null) {
            scrollContainer = root.findViewById<NestedScrollView>(R.id.scroll_container)
            val scrollContainerMargins =
                scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams
            if (scrollContainerMargins != null) {
                scrollContainer?.let {
                    // Sets a 22 dp top margin, converted to pixels for the current display.
                    scrollContainerMargins.topMargin =
                        DimensionUtils.toPixels(requireContext(), 22f)
                    it.setLayoutParams(scrollContainerMargins)
                }
            }

            val elevationProfileView = OoiElevationProfileView(requireContext())
            this.elevationProfileView = elevationProfileView

            ViewHelpers.applyPanePadding(activity, elevationProfileView)

            val fragmentContainer = root.findViewById<View>(R.id.fragment_container_sub_module)
            val fragmentContainerIndex = root.indexOfChild(fragmentContainer)

            val lp = CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
            )
            // ScrollingViewBehavior lays the profile out below the AppBarLayout.
            lp.behavior = AppBarLayout.ScrollingViewBehavior()
            // Inserted at the sub-module container's index, so the container moves one place later
            // among the children and is drawn on top of the profile.
            root.addView(elevationProfileView, fragmentContainerIndex, lp)
        }

        shortDescriptionInput = viewFinder.editText(R.id.edit_track_short_description)
        // Each text change writes the short text into the builder while keeping the other text
        // fields of the current track; onSaveClick flushes these watchers before saving.
        registerTextWatcher(
            shortDescriptionInput,
            object : TextWatcherAdapter() {
                override fun afterTextChanged(textStr: Editable) {
                    viewModel.applyBuilder { b, d ->
                        val texts = d.texts.textsBuilder()
                            .shortText(textStr.toString())
                            .build()

                        b.texts(texts)
                    }
                }
            })

        shortDescriptionLayout =
            viewFinder.find(R.id.edit_track_short_description) as FloatingLabelLayout?
        shortDescriptionLayout?.visibility =
            if (this.showEndTrackingVersion) View.GONE else View.VISIBLE

        categoryButton = viewFinder.find(R.id.selection_button_category) as SelectionButton?
        categoryButton?.setOnClickListener(::onCategoryClick)

        // The link-button theme is applied through a wrapped context because the button is created
        // in code rather than inflated.
        val undoWrapper: Context = ContextThemeWrapper(context, R.style.AppTheme_Base_LinkTextButton)
        undoCropButton = StandardButton(
            undoWrapper,
            null,
            R.style.Widget_AppCompat_Button_Borderless
        )
        undoCropButton!!.text = getString(R.string.undo_crop)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.CENTER
        undoCropButton!!.layoutParams = params
        undoCropButton!!.setOnClickListener(::onUndoCropClick)

        val contentContainer = viewFinder.find(R.id.content_container) as LinearLayout?
        contentContainer?.addView(undoCropButton, 1)

        communityHeader = viewFinder.find(R.id.header_community) as TextView?

        publishSwitch = viewFinder.find(R.id.switch_publish) as Switch?
        autoPublishSwitch = viewFinder.find(R.id.switch_auto_publish) as Switch?
        if (this.showEndTrackingVersion) {
            val user = editTrackViewModel.getUser().value

            var consentSetting =
                user.findConsentSetting("privacy", "consent.privacy.autoPublishTracks")
            // The auto-publish switch appears only when the user has the auto-publish consent
            // setting and it is currently off; otherwise the whole community section, header
            // included, is hidden.
            if (consentSetting != null && !consentSetting.value) {
                autoPublishSwitch?.setText(getString(R.string.tracks_auto_publish))
                // Each toggle rebuilds the consent setting from the last one built, writes it into
                // a copy of the user, sends the copy to the view model and refreshes the user.
                autoPublishSwitch?.setOnCheckedChangeListener { _, isChecked ->
                    consentSetting =
                        consentSetting?.newBuilder()?.value(isChecked)?.build()
                    val userWithConsent =
                        user?.newBuilder()?.updateConsentSetting(consentSetting)?.build()
                    if (userWithConsent != null) {
                        editTrackViewModel.updateUserData(userWithConsent)
                        editTrackViewModel.refreshUser()
                    }
                }
                autoPublishSwitch?.visibility = View.VISIBLE
                publishSwitch?.visibility = View.GONE
            } else {
                autoPublishSwitch?.visibility = View.GONE
                publishSwitch?.visibility = View.GONE
                communityHeader?.visibility = View.GONE
            }
        } else {
            // The lambda returns the make-public alert text when a track that is not yet published
            // has a null or blank short text, and returns null otherwise.
            registerCompoundListener(publishSwitch, createPublishSwitchListener {
                if (viewModel.detailed.value?.meta?.workflow != Meta.WorkflowState.PUBLISHED) {
                    val shortText = viewModel.detailed.value?.texts?.short
                    if (shortText.isNullOrBlank()) {
                        return@createPublishSwitchListener getString(R.string.make_public_alert_text)
                    }
                }
                return@createPublishSwitchListener null
            })
        }

        leftButton?.setOnClickListener(::onSaveClick)

        return viewFinder.root
    }

    private fun onCategoryClick(view: View) {
        // The current category is preselected; the picker closes itself after a single choice, and
        // the result arrives in onTreesSelected.
        val selectedIds = HashSet<String>()
        viewModel.detailed.value?.category?.id?.let { id ->
            selectedIds.add(id)
        }
        val treePickerFragment = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.ROUTING_TRACK_TREE)
            .setModuleTitle(resources.getString(R.string.category))
            .setPreselectedItems(selectedIds)
            .setSingleSelectWithAutoClose(true, true)
            .build()
        showSubModule(treePickerFragment)
    }

    private fun onUndoCropClick(view: View) {
        // The answer is handled in onButtonClick under "undo_cropping_dialog".
        showDialog(
            AlertDialogFragment.FACTORY.newBuilder()
                .setTitle(getString(R.string.undo_crop))
                .setMessage(getString(R.string.undo_crop_alert))
                .setPositiveButton(getString(R.string.button_yes))
                .setNegativeButton(getString(R.string.button_no))
                .create(),
            "undo_cropping_dialog"
        )
    }

    private fun onSaveClick(view: View) {
        // Pending text changes are flushed before the detailed update, so the last typed
        // characters are included in what is saved.
        flushTextWatchers()
        viewModel.applyDetailedUpdate()
        // For recorder-origin tracks the track is exported to Health Connect and the review dialog
        // is shown; the actual save happens in onRemoved when that dialog goes away.
        if (this.origin == Origin.TRACK_RECORDER) {
            track?.let { track ->
                val context = context ?: return@let
                HealthConnectManager.getInstance(context).insertTrack(track, context)
            }
            ReviewDialogs.showFragmentDialog(this, "app_review_request_dialog")
        } else {
            viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            // Request code 13 carries the storage permission result; if READ_EXTERNAL_STORAGE is
            // not among the permissions, indexOf gives -1, getOrNull gives null and nothing
            // happens.
            13 -> {
                val permissionIndex =
                    permissions.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                if (grantResults.getOrNull(permissionIndex) == PackageManager.PERMISSION_GRANTED) {
                    // Uses the default argument, which is the last bound track.
                    offerFoundImages()
                }
            }
        }
    }

    /**
     * Enables the publish switch only if publishing is permitted.
     */
    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)
        publishSwitch?.setEnabled(permissions.contains(Permission.PUBLISH))
    }

    /**
     * The removal of the review dialog triggers the save, which completes the recorder path begun
     * in onSaveClick.
     */
    override fun onRemoved(dialog: BaseDialogFragment?) {
        when (dialog?.tag) {
            "app_review_request_dialog" -> {
                viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
            }

            "add_images_request_permission_dialog" -> {
                // Suppressing this key makes the end-tracking check in bindOoi fail, so the
                // permission prompt is not shown again.
                DialogSettings(requireContext()).suppressDialog(
                    "end_track_found_images_in_gallery_knowledge_page"
                )
                dialog?.dismiss()
            }
        }
    }

    override fun onDialogButtonClick(
        dialog: AccountDialogFragment, type: AccountDialogFragment.ButtonType
    ) {
        when (type) {
            // Only the FREE button does anything: it requests storage permission, and the result
            // comes back in onRequestPermissionsResult.
            AccountDialogFragment.ButtonType.FREE -> {
                dialog.dismiss()
                PermissionHelper.requestStoragePermission(this)
            }

            else -> {
            }
        }
    }

    override fun onButtonClick(dialog: AlertDialogFragment, buttonId: Int) {
        super.onButtonClick(dialog, buttonId)
        when (dialog.tag) {
            "found_images_in_gallery" -> {
                dialog.dismiss()
                when (buttonId) {
                    DialogInterface.BUTTON_NEGATIVE -> {
                        // Each decline increases the shown count, which offerFoundImages checks so
                        // it can add a "don't show again" button once the count reaches 2.
                        DialogSettings(requireContext()).incrementShownCount(
                            "end_track_found_images_in_gallery_dialog  "
                        )
                    }

                    DialogInterface.BUTTON_NEUTRAL -> {
                        // Suppressing the key makes offerFoundImages return early from now on.
                        DialogSettings(requireContext()).suppressDialog(
                            "end_track_found_images_in_gallery_dialog  "
                        )
                    }

                    DialogInterface.BUTTON_POSITIVE -> {
                        // Each tagged URI string is mapped to a new image URI named after its last
                        // path segment; entries for which no target can be created are skipped.
                        // The copy dialog reports back through onFilePicked.
                        val uriPairMap = mutableMapOf<Uri, Uri>()
                        dialog.tags?.forEach {
                            val fileName = it.substringAfterLast("/")
                            ImageFileUtils.createImageUri(this, fileName)
                                ?.let { newUri ->
                                    val oldUri = Uri.parse(it)
                                    uriPairMap[oldUri] = newUri
                                }
                        }
                        showDialog(CopyFileDialogFragment.newInstance(uriPairMap), "copy_file_dialog")
                    }
                }
            }

            "undo_cropping_dialog" -> {
                dialog.dismiss()
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    // Restores the original path; the next bind hides the undo button again once
                    // the original is gone or the cut times no longer form a valid range.
                    editTrackViewModel.replaceWithOriginalPath()
                }
            }

            "health_connect_dialog" -> {
                if (buttonId == DialogInterface.BUTTON_NEGATIVE) {
                    context?.let { HealthConnectManager[it].markUserRejected() }
                } else if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    // Starts the Health Connect permission request with an empty follow-up action.
                    healthConnectHelper?.checkHealthConnectPermissionsAndRun(this) { }
                }
            }

            "convert_to_route_dialog" -> {
                dialog.dismiss()
                if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                    // Saves first, and onNavigationEvent then starts the route import.
                    viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CUSTOM_ACTION)
                }
            }
        }
    }

    override fun onNavigationEvent(event: EditOoiViewModel.NavigationEvent) {
        // CUSTOM_ACTION converts the saved track to a route by its id; every other event goes to
        // the base class.
        if (event == EditOoiViewModel.NavigationEvent.CUSTOM_ACTION) {
            viewModel.detailed.value?.id?.let { id ->
                convertTrackToRouteViewModel.importTrack(id)
            }
        } else {
            super.onNavigationEvent(event)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The import status is delivered to onConvertStateChanged for as long as
        // observerLifecycleOwner() is active.
        convertTrackToRouteViewModel.getImportStatus().observe(
            observerLifecycleOwner(),
            ::onConvertStateChanged
        )
    }

    private fun onConvertStateChanged(status: TrackImportViewModel.ImportStatus?) {
        if (status == null) {
            return
        }

        // BUSY shows the loading view. DONE hides it and, if a tour came back, clears the
        // navigation stack and opens that tour for editing with the IMPORT origin. Other states
        // are ignored.
        when (status.state) {
            TrackImportViewModel.ImportState.BUSY -> showLoadingState(LoadingStateView.State.BUSY)
            TrackImportViewModel.ImportState.DONE -> {
                showLoadingState(LoadingStateView.State.IDLE)

                status.tour?.let {
                    navigator().clearStack()

                    navigator().navigate(
                        TourEditFragment.newInstance(it, TourEditFragment.Origin.IMPORT),
                        null
                    )
                }
            }

            else -> {
            }
        }
    }

    override fun showSavedAndClose() {
        super.showSavedAndClose()

        // Pending mapLock
        val categoryMapOverlays: List<MapOverlayType> =
            viewModel.detailed.value?.category?.mapOverlays ?: listOf()
        // The flag becomes true for categories with a CYCLING or MTB overlay, or with the routing
        // category "racingBike", and is written as false for every other category.
        val containsCyclingOrMtb = categoryMapOverlays.contains(MapOverlayType.CYCLING)
                || categoryMapOverlays.contains(MapOverlayType.MTB)
        val routing = (viewModel.detailed.value?.category as? CategoryTree)?.routing
        val isRacingBike = routing?.categoryName == "racingBike"
        trackingSettings.mapLockCyclingKnowledgePagePending = containsCyclingOrMtb || isRacingBike

        // After a recorder save, the community menu is opened with a "new_track_saved" intent that
        // carries the track id; if it cannot be opened, the same intent goes to MyPageFragment.
        if (this.origin == Origin.TRACK_RECORDER) {
            val intent = Intent()
            intent.putExtra("ooi_id", viewModel.detailed.value?.id)
            intent.action = "new_track_saved"

            if (!navigator().openIntent(MenuType.COMMUNITY, intent)) {
                navigator().navigate(MyPageFragment.newInstance(), intent, null)
            }
        }
    }

    /**
     * Returns early once the gallery dialog is disabled; otherwise it looks for photos taken
     * during the track and offers to add them.
     */
    fun offerFoundImages(track: Track? = this.track) {
        val context = requireContext()
        if (!DialogSettings(context).isDialogEnabled("end_track_found_images_in_gallery_dialog  ")) {
            return
        }

        // Make sure the images between the start and end time are found
        val trackStartTime =
            track?.path?.segments?.firstOrNull()?.main?.features?.firstOrNull()?.properties?.path("times")
                ?.firstOrNull()?.longValue()
                ?: formatter.createTextFormatter().formatText(
                    track?.meta?.timestamp?.createdAt
                        ?: formatter.createTextFormatter().formatTime(System.currentTimeMillis())
                            .formatIso8601()
                ).millis

        // The end time is the last time value of the last feature in the last segment; if that is
        // missing, it is the start plus the minimal duration, or plus 0. For example, a start of
        // 1,000,000 with a duration of 600,000 gives 1,600,000.
        val trackEndTime =
            track?.path?.segments?.lastOrNull()?.main?.features?.lastOrNull()?.properties?.path("times")
                ?.lastOrNull()?.longValue() ?: (trackStartTime + (track?.metrics?.duration?.minimal?.toLong()
            ?: 0L))

        // The search window opens 30 minutes (1,800,000 ms) before the start time, so photos taken
        // shortly before the track are also found.
        val imageUris = ImageFileUtils.queryImageUris(
            requireContext(),
            trackStartTime - TimeUnit.MINUTES.toMillis(30),
            trackEndTime
        )

        if (imageUris.isNotEmpty()) {
            val builder = AlertDialogFragment.FACTORY.newBuilder()
                .setMessage(getString(R.string.photos_auto_alert_title))
                .setPositiveButton(getString(R.string.addPhotos))
                .setNegativeButton(getString(R.string.cancel))
                .setTagsList(imageUris.map { it.toString() })

            // The neutral "don't show again" button appears only after the dialog has been shown
            // at least twice.
            if (DialogSettings(requireContext()).hasBeenShownAtLeast(
                    "end_track_found_images_in_gallery_dialog  ",
                    2
                )
            ) {
                builder.setNeutralButton(getString(R.string.notShowAnymore))
            }

            showDialog(builder.create(), "found_images_in_gallery")
        }
    }

    override fun onFilePicked(fragment: CopyFileDialogFragment, newUri: Uri?) {
        // A null URI means the copy failed, and the user gets a generic error toast.
        if (newUri == null) {
            Toast.makeText(requireContext(), R.string.error_unknown, Toast.LENGTH_LONG).show()
        } else {
            val author = track?.meta?.author
            val source = track?.meta?.source

            // The image is resolved asynchronously; if it resolves, it gets the bound track's
            // author and source plus a gallery relation before being added to the track.
            editTrackViewModel.resolveImage(newUri.toString()) { image ->
                if (image != null) {
                    val trackImage =
                        image.newBuilder()
                            .meta(
                                Meta.builder().author(author).source(source)
                                    .build()
                            )
                            .addRelation(ImageSnippet.Relation.IS_GALLERY)
                            .build()

                    viewModel.addImage(trackImage)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun createInstance(trackId: String, origin: Origin): EditTrackModuleFragment {
            // Always builds the normal editing version, without the end-tracking extras.
            return newInstance(trackId, origin, false)
        }

        @JvmStatic
        fun newInstance(trackId: String, origin: Origin, showEndTrackingVersion: Boolean): EditTrackModuleFragment {
            // These keys are the ones onCreate reads; "ooi_id" is required there.
            val args = Bundle()
            args.putString("ooi_id", trackId)
            args.putBoolean("show_end_tracking_version", showEndTrackingVersion)
            args.putSerializable("arg_origin", origin)
            val editTrackModuleFragment: EditTrackModuleFragment =
                EditTrackModuleFragment()
            editTrackModuleFragment.setArguments(args)
            return editTrackModuleFragment
        }
    }

    /**
     * Origin of EditTrackModuleFragment
     */
    enum class Origin {
        /**
         * Recorder origin: saving exports the track to Health Connect, shows the review dialog,
         * and afterwards navigates to the community page or My Page.
         */
        TRACK_RECORDER,
        EDIT_TRACK
    }
}
