/*
 * Edits a single tour through a fragment-scoped view model. Each form control and each sub-module
 * listener turns a user change into an applyBuilder call, which rebuilds one part of the Tour from
 * its current value. bindOoi redraws the form from a tour. Tours with the PLAN label get a draft
 * layout with an optional save-offline switch; other tours get route data and a preview button. A
 * CUSTOM_ACTION save syncs the tours repository, then closes and navigates based on the Origin.
 * syncOfflineState runs after that sync and on stop, and it starts or deletes offline map storage
 * to match the switch.
 */
package com.zendelix.showcase.modules

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import com.google.android.material.appbar.AppBarLayout
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.engine.SyncError
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.TourClientEdit
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.FilterList
import com.zendelix.showcase.offline.OfflineRegionHelper
import com.zendelix.showcase.offline.SaveOfflineService

import com.zendelix.framework.views.SelectionButton

import app.util.dpToPx
import app.action.KnowledgePageFragment
import app.action.OoiAction
import app.dialog2.AlertDialogFragment
import app.edit.EditSpecificDetailsFragment
import app.edit.EditTourDescriptionFragment
import app.edit.GettingThereFragment
import app.edit.GettingThereFragment.TextType
import app.edit.TourDetailsEditFragment
import app.edit.TourDetailsEditFragment.RatingType
import app.edit.TourSection
import app.extensions.isFragmentUsable
import app.extensions.pathMetricsDefault
import app.extensions.ratingInfoBuilder
import app.extensions.requestSyncAndAwait
import app.extensions.routePathDefaultSpeed
import app.extensions.textsBuilder
import app.extensions.tourClientEditBuilder
import app.view.inflate.LayoutHolder
import app.livedata.CategoryTreeType
import app.livedata.OfflineMapsLiveData
import app.livedata.UserProfileLoader
import app.membership.MembershipGuards
import app.menu.MenuType
import app.menu.OoiNavigation
import ui.categories.CategoryPickerFragment
import app.route.segment.TourPlannerViewModel
import app.purchase.PurchaseManager
import inappreview.ReviewDialogs
import app.log.ColorUtils
import app.log.TextWatcherAdapter
import app.log.ViewHelpers
import app.log.setTextIfUnfocused
import app.viewmodel.CategoryViewModel
import app.viewmodel.EditOoiViewModel
import app.viewmodel.TourViewModel

import de.geomobile.tourinfo.R

/**
 * Implements the listener interfaces of the sub-module fragments it opens, so their edits return
 * here and are applied through viewModel.applyBuilder.
 */
class TourEditFragment : EditOoiFragment<Tour, Tour.Builder>(),
    CategoryPickerFragment.SelectionListener,
    GettingThereFragment.Listener,
    EditTourDescriptionFragment.Listener,
    TourDetailsEditFragment.Listener,
    EditSpecificDetailsFragment.ExpositionListener {

    /**
     * Where the editor was opened from. It sets the draft title and the save path, decides whether
     * the shared TourPlannerViewModel is reset, and sets where the user is sent after stop or
     * after a failed sync.
     */
    enum class Origin {
        CONVERT_TRACK,
        EDIT_TOUR,
        IMPORT,
        TOUR_PLANNER;
    }

    /**
     * Every overload ends in newInstanceWithTitle, so the argument keys are written in one place;
     * onCreate and the sync callback read the same "ooi_id" and "arg_origin" keys.
     */
    companion object FACTORY {
        /** Start to edit the given [tour] from the given [origin]. */
        @JvmStatic
        fun newInstance(tour: Tour, origin: Origin): TourEditFragment {
            // Only the tour's id is passed on, with no loading title, so "ooi_title" is stored as
            // null.
            return newInstanceWithTitle(tour.id, origin)
        }

        /** Start to edit an existing tour with the given [ooiId] from the given [origin]. */
        @JvmStatic
        fun newInstance(ooiId: String, origin: Origin): TourEditFragment {
            return newInstanceWithTitle(ooiId, origin)
        }

        /**
         * @param ooiId   The ooiId for the tour to edit
         * @param origin  The Origin
         * @param ooiTitle   A title that is used while the data is loading
         */
        @JvmStatic
        fun newInstanceWithTitle(ooiId: String, origin: Origin, ooiTitle: String? = null): TourEditFragment {
            // onCreate throws if "ooi_id" is missing, and the sync callback falls back to it when
            // the view model has no tour.
            val args = Bundle()
            args.putString("ooi_id", ooiId)
            // Stored as Serializable; onCreate casts it back and falls back to EDIT_TOUR when it
            // is absent.
            args.putSerializable("arg_origin", origin)
            args.putString("ooi_title", ooiTitle)

            val fragment = TourEditFragment()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Assigned in onCreate. Reading it earlier throws, so click handlers and bindOoi must not run
     * before onCreate.
     */
    private lateinit var origin: Origin

    private var scrollContainer: NestedScrollView? = null

    private var elevationProfileView: OoiElevationProfileView? = null

    private var shortDescriptionEdit: EditText? = null

    private var categoryButton: SelectionButton? = null

    private var routeDataLayout: ViewGroup? = null

    private var gettingThereButton: SelectionButton? = null

    private var detailsButton: SelectionButton? = null

    private var specificDetailsButton: SelectionButton? = null

    private var descriptionButton: SelectionButton? = null

    private var publishSwitch: Switch? = null

    private var showOnMapSwitch: SwitchCompat? = null

    private var savePlanOfflineLayout: ViewGroup? = null

    private var savePlanOfflineSwitch: Switch? = null

    private var savePlanOfflineText: TextView? = null

    /**
     * The tour from the previous bindOoi call. bindOoi uses it to detect that the PLAN label was
     * just removed. The delete dialog texts also use it to choose plan or tour wording. Null until
     * the first bind.
     */
    private var tour: Tour? = null

    private lateinit var editDetailsViewModel: CategoryViewModel

    /**
     * The LiveData currently observed for the category's resolvable views. It is kept so the next
     * bind can drop its observers before observing the one for a possibly different category.
     */
    private var resolvableViews: LiveData<*>? = null

    /* ui */

    private fun onCategoryClick(v: View) {
        // Current selection
        val selectedCategories: MutableSet<String> = HashSet()
        // The single current category id is the only preselected item. The set stays empty when no
        // tour or no category is loaded.
        viewModel.detailed.value?.category?.id?.let { selectedCategories.add(it) }

        // A single-select picker that closes itself; the chosen tree comes back through
        // onTreesSelected.
        val fragment = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(R.string.category))
            .setPreselectedItems(selectedCategories.toSet())
            .setSingleSelectWithAutoClose(true, true)
            .build()

        showSubModule(fragment)
    }

    private fun onGettingThereClick(v: View) {
        // The sub-module is opened only once a tour is loaded; before that the click does nothing.
        val tour = viewModel.detailed.value ?: return
        showSubModule(GettingThereFragment.fromOoi(tour))
    }

    private fun onDetailsClick(v: View) {
        val tour = viewModel.detailed.value ?: return
        showSubModule(TourDetailsEditFragment.create(tour))
    }

    private fun onDescriptionClick(v: View) {
        val tour = viewModel.detailed.value ?: return
        showSubModule(EditTourDescriptionFragment.fromOoiDetailed(tour))
    }

    private fun onSaveClick(v: View) {
        // Flushed before saving, as in onPreviewClick, so text typed in the short description
        // field is applied before saveAndNavigate reads the tour.
        flushTextWatchers()

        when {
            // Imports and plans close right after saving. Every other tour takes CUSTOM_ACTION,
            // which onNavigationEvent turns into a repository sync. For example, origin
            // TOUR_PLANNER with a PLAN label gives CLOSE_SAVED, and origin EDIT_TOUR without the
            // label gives CUSTOM_ACTION.
            origin == Origin.IMPORT || viewModel.detailed.value?.hasLabel(Label.PLAN) == true -> viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
            else -> viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CUSTOM_ACTION)
        }
    }

    private fun onSaveOfflineToggle(v: View) {
        // Attached only for users without offline access. The switch is forced back to unchecked
        // and the help page is shown instead, so syncOfflineState never sees it checked for these
        // users.
        savePlanOfflineSwitch?.isChecked = false
        OoiNavigation.showKnowledgePage(this, KnowledgePageFragment.Config(OoiNavigation.HelpPage.SAVE_OFFLINE))
    }

    private fun onPreviewClick(v: View) {
        flushTextWatchers()

        viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
    }

    private fun blinkHighlight(fragment: TourEditFragment) {
        // Runs from a delayed handler post, so the fragment may already be detached or have saved
        // its state by then; in those cases nothing is animated.
        if (fragment.isDetached || fragment.isStateSaved) {
            return
        }
        // Scrolls to the top of the route data block, or to 0 when that layout is missing.
        scrollContainer?.smoothScrollTo(0, routeDataLayout?.top ?: 0)

        // Replaces the block's background with the transition drawable and runs it over 1000 ms,
        // which gives the blink.
        val drawable = ContextCompat.getDrawable(fragment.requireContext(), R.drawable.background_blink_transition) as TransitionDrawable
        routeDataLayout?.background = drawable
        drawable.startTransition(1000)
    }

    override fun openGeometryEditor() {
        viewModel.detailed.value?.let {
            // The second argument is true only when this editor was itself opened from the tour
            // planner.
            hostApi.startWithTransitions(TourPlannerModuleFragment.newInstanceForTour(it.id, origin == Origin.TOUR_PLANNER), null)
        }
    }

    /* CategoryPickerFragment.SelectionListener */
    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // The picker is single-select, so only the first tree counts; an empty list leaves the
        // tour unchanged.
        val category = selectedCategories.firstOrNull() ?: return

        viewModel.applyBuilder { b: Tour.Builder, currentValue: Tour ->
            b.category(category)

            // Update speed with defaultSpeed if not recorded or GPX
            if (currentValue.path != null && currentValue.path.meta.inputType !== InputType.RECORDED && currentValue.path.meta.inputType !== InputType.GPX) {
                val path = currentValue.path.routePathDefaultSpeed(category)
                b.path(path)

                // Metrics are recomputed from the re-timed path and copied into clientEdit as
                // well, so the tour and its client-edit record carry the same values.
                val metrics = path.pathMetricsDefault()
                b.metrics(metrics)

                val clientEdit = currentValue.clientEdit.tourClientEditBuilder()
                    .metrics(metrics)
                    .build()
                b.clientEdit(clientEdit)
            }
        }
    }

    override fun bindOoi(tour: Tour?) {
        if (tour != null) {
            // Draft layout: route data, preview and offline views are hidden first, and the
            // offline layout may be shown again below.
            if (tour.hasLabel(Label.PLAN)) {
                routeDataLayout?.visibility = View.GONE

                if (origin == Origin.TOUR_PLANNER) {
                    // The title changes only when the editor was opened from the tour planner.
                    setTitle2(getString(R.string.save_draft))
                }

                leftButton?.setText(R.string.save_draft)
                rightButton?.visibility = View.GONE
                savePlanOfflineLayout?.visibility = View.GONE

                // The offline option is offered only for plans coming from the tour planner, and
                // only while no SaveOfflineService is already running.
                if (origin == Origin.TOUR_PLANNER && !SaveOfflineService.isRunning()) {
                    val userProfile = UserProfileLoader[requireContext().applicationContext as Application].value

                    when {
                        // This branch is taken when the user lacks offline access and at least one
                        // of the two feature flags is off. When both flags are on, every user
                        // takes the else branch. In this branch the layout appears only if a pro
                        // upgrade can be offered; otherwise it stays hidden.
                        !MembershipGuards.hasOfflineAccess(userProfile) && (!resources.getBoolean(R.bool.destination_app__enabled) || !resources.getBoolean(R.bool.offline__enabled)) -> {
                            if (PurchaseManager.isProUpgradeEnabled(requireContext())) {
                                savePlanOfflineLayout?.visibility = View.VISIBLE
                                // The layout is dimmed to 0.3 alpha with a pro badge, and tapping
                                // the switch opens the help page instead of toggling it.
                                savePlanOfflineLayout?.alpha = 0.3f
                                savePlanOfflineText?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_24dp), null)
                                savePlanOfflineSwitch?.setOnClickListener { v -> onSaveOfflineToggle(v) }
                            }
                        }
                        else -> {
                            savePlanOfflineLayout?.visibility = View.VISIBLE
                            savePlanOfflineLayout?.alpha = 1.0f

                            // Pro users see a checked pro badge; others see the plain switch at
                            // full opacity.
                            if (MembershipGuards.isProUser(userProfile)) {
                                savePlanOfflineText?.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_checked), null)
                            }
                        }
                    }
                }
            } else {
                // Regular tours: all offline views are hidden, and the route data and preview
                // button are shown.
                savePlanOfflineSwitch?.visibility = View.GONE
                savePlanOfflineText?.visibility = View.GONE
                savePlanOfflineLayout?.visibility = View.GONE

                routeDataLayout?.visibility = View.VISIBLE

                leftButton?.setText(R.string.save)
                rightButton?.visibility = View.VISIBLE
                rightButton?.setText(R.string.preview)
                rightButton?.setOnClickListener { v -> onPreviewClick(v) }
            }

            // The short text is set only through setTextIfUnfocused, so a rebind does not write
            // over the field while it is being edited.
            shortDescriptionEdit?.setTextIfUnfocused(tour.texts?.short)

            categoryButton?.setSubText(tour.category?.title)

            val icon = tour.category?.icon
            // The colour is parsed even without an icon. It is only used once Glide delivers the
            // icon image.
            val color = ColorUtils.parseColor(icon?.color)
            icon?.id?.let {
                // The icon loads asynchronously; the button is updated in the callback, which may
                // arrive after later binds.
                OAGlide.with(this).load(OAImage.builder(it).build()).into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        categoryButton?.setIcon(resource, color)
                    }
                })
            }

            elevationProfileView?.bindOoi(oax(), OAGlide.with(this), formatter, tour)

            // Checked only for the PUBLISHED workflow state; a null meta leaves it unchecked.
            publishSwitch?.isChecked = tour.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // With DMS enabled and content the user does not own, publishing is allowed only with
            // the PUBLISH permission. Otherwise the enabled state is left to updatePermissions.
            if (resources.getBoolean(R.bool.dms__enabled)
                && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(tour)) {
                publishSwitch?.isEnabled = tour.meta?.permissions?.contains(Permission.PUBLISH) == true
            }

            // The previous category's observers are removed first; otherwise each bind would add
            // another observer and stale lists could toggle the button.
            resolvableViews?.removeObservers(lifecycleOwner)
            val categoryId = tour.category?.id
            // Without a category nothing is observed, and the specific details button keeps
            // whatever visibility it last had (initially GONE).
            val views = if (categoryId != null) editDetailsViewModel.getResolvableViews(categoryId) else null
            resolvableViews = views
            views?.observe(
                lifecycleOwner
            ) {
                // The button is shown when either exposition/risk editing or belay block editing
                // is available. Its click passes the tour captured in this bind together with the
                // list.
                if (it != null && (it.contains(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT) ||
                    it.contains(ResolvableView.BELAY_BLOCK_EDIT))
                ) {
                    specificDetailsButton?.visibility = View.VISIBLE
                    specificDetailsButton?.setOnClickListener { view ->
                        onSpecificDetailsClick(tour, it, view)
                    }
                } else {
                    specificDetailsButton?.visibility = View.GONE
                }
            }

            // Compares the previously bound tour with the new one. The PLAN label present before
            // and absent now means the user just converted the plan, so the route data block
            // blinks after a 200 ms delay.
            if (this.tour?.hasLabel(Label.PLAN) == true && !tour.hasLabel(Label.PLAN)) {
                // The plan label was just removed, highlight the route data
                handler.postDelayed({ blinkHighlight(this) }, 200)
            }
        }

        // Stored only after the comparison above; storing it earlier would hide the label change.
        this.tour = tour
    }

    private fun onSpecificDetailsClick(tour: Tour, it: List<ResolvableView>, view: View) {
        showSubModule(EditSpecificDetailsFragment.newInstance(tour, it))
    }

    /**
     * With the switch on and no offline map yet, the download service is started for the tour with
     * its media. With the switch off or missing and a map present, that map's region is deleted.
     * In every other case nothing happens.
     */
    fun syncOfflineState() {
        val tour = viewModel.detailed.value ?: return
        val hasOfflineMap = OfflineMapsLiveData.containsOoid(requireContext(), tour.id)

        if (savePlanOfflineSwitch?.isChecked == true && !hasOfflineMap) {
            requireActivity().startService(Intent(requireActivity(), SaveOfflineService::class.java).apply {
                putExtra("ooi_id", tour.id)
                putExtra("should_save_media", true)
            })
        } else if ((savePlanOfflineSwitch?.isChecked == false || savePlanOfflineSwitch == null) && hasOfflineMap) {
            // If no offline id is found for the tour, nothing is deleted.
            OfflineMapsLiveData.findOfflineId(requireContext(), tour.id)?.let {
                OfflineRegionHelper.deleteRegions(requireContext(), CollectionUtils.wrap(it))
            }
        }
    }

    /* EditOoiFragment */
    override fun onNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        // The base handling runs first; only CUSTOM_ACTION gets the extra sync flow below.
        super.onNavigationEvent(navigationEvent)

        if (navigationEvent == EditOoiViewModel.NavigationEvent.CUSTOM_ACTION) {
            if (origin === Origin.TOUR_PLANNER) {
                // The shared planner state is cleared before syncing, so the planner starts empty
                // afterwards.
                ViewModelProvider(requireActivity()).get(TourPlannerViewModel::class.java).reset()
            }

            // A progress dialog that cannot be dismissed covers the sync. Its title reads as a
            // draft save for planner origins and as a wait message otherwise.
            showDialog(
                AlertDialogFragment.builder().setProgress(true).setTitle(getString(if (origin === Origin.TOUR_PLANNER) R.string.save_draft else R.string.pleaseWait)).setCancelable(false).setCancelableOnTouchOutside(false).create(),
                null
            )

            val repositoryManager = RepositoryManager.instance(requireContext())

            // The callback can arrive after the fragment is gone, so it returns early when the
            // fragment is no longer usable.
            repositoryManager.requestSyncAndAwait(Repository.Type.TOURS) { syncError: SyncError? ->
                if (!isFragmentUsable()) {
                    return@requestSyncAndAwait
                }

                // Prefers the loaded tour's id and falls back to the id from the arguments.
                var tourId = viewModel.detailed.value?.id

                if (tourId == null) {
                    tourId = arguments?.getString("ooi_id")
                }

                // On a sync error or with no id, the editor closes with an error toast. Planner
                // and track-conversion origins may be sent to MyPage. Offline state is still
                // synced.
                if (syncError != null || tourId == null) {
                    onCloseDeleted()
                    Toast.makeText(requireContext(), getString(R.string.minimap_export_general_error), Toast.LENGTH_SHORT).show()

                    if (origin === Origin.TOUR_PLANNER || origin === Origin.CONVERT_TRACK) {
                        if (!host.canOpen(MenuType.COMMUNITY)) {
                            hostApi.startWithTransitions(MyPageFragment.newInstance(), null)
                        }
                    }

                    syncOfflineState()

                    return@requestSyncAndAwait
                }

                // On success the editor closes and offline state is synced. For a converted track,
                // the new tour's details open with the converted-track action.
                onCloseDeleted()

                syncOfflineState()

                if (origin === Origin.CONVERT_TRACK) {
                    host?.startWithTransitions(
                        OoiDetailsFragment.newInstanceWithAction(tourId, null, OoiType.TOUR, null, null, OoiAction.CONVERTED_TRACK_TO_ROUTE),
                        null
                    )
                }
            }
        }
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // The publish switch follows the PUBLISH permission from each update.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        super.onButtonClick(dialog, which)

        // Convert Planned Tour into an actual tour (remove "planned" label)
        if ("convert_to_route_dialog" == dialog.tag) {
            dialog.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                val tour = viewModel.detailed.value

                // Copies the labels so the current tour is not changed. A null tour gives an empty
                // set. Removing PLAN makes the next bindOoi switch to the regular layout and blink
                // the route data.
                val labels = tour?.labels?.toMutableSet() ?: LinkedHashSet()
                labels.remove(Label.PLAN)

                viewModel.applyBuilder { b: Tour.Builder, _: Tour ->
                    b.labels(
                        labels
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Starting without an id is treated as a programming error and stops creation.
        if (arguments?.getString("ooi_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }

        // A missing origin argument means a plain edit.
        origin = arguments?.getSerializable("arg_origin") as Origin? ?: Origin.EDIT_TOUR

        // Scoped to this fragment; used only to look up resolvable views per category.
        editDetailsViewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class builds the frame; if it returns no view, none of the lookups below run.
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(rootView)
        // The preview button stays hidden until bindOoi knows whether the tour is a plan.
        rightButton?.visibility = View.GONE

        (layoutHolder.root as? CoordinatorLayout)?.let {
            scrollContainer = it.findViewById(R.id.scroll_container)

            scrollContainer?.run {
                val lp = layoutParams as? ViewGroup.MarginLayoutParams
                if (lp != null) {
                    // Pushes the scroll container down 22 dp when it has margin layout params.
                    lp.topMargin = requireContext().dpToPx(22f)
                    layoutParams = lp
                }
            }

            elevationProfileView = OoiElevationProfileView(requireContext())
            ViewHelpers.applyPanePadding(activity, elevationProfileView)

            // Adding the profile at the sub-module container's index places it before that
            // container, so the container is drawn over it. If the container is not found,
            // indexOfChild gives -1 and the profile is appended at the end.
            val fragmentContainerIndex: Int = it.indexOfChild(it.findViewById<View>(R.id.fragment_container_sub_module))

            val layoutParams = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT).apply {
                // ScrollingViewBehavior lays the profile out below the AppBarLayout and moves it
                // with the app bar's scrolling.
                behavior = AppBarLayout.ScrollingViewBehavior()
            }

            it.addView(elevationProfileView, fragmentContainerIndex, layoutParams)
        }

        shortDescriptionEdit = layoutHolder.findEditText(R.id.edit_tour_short_description)
        // Each edit rebuilds the texts from the current tour with only the short text replaced.
        registerTextWatcher(shortDescriptionEdit, object : TextWatcherAdapter() {
            override fun onTextEdited(text: Editable) {
                viewModel.applyBuilder { b: Tour.Builder, currentValue: Tour ->
                    b.texts(
                        currentValue.texts.textsBuilder().shortText(text.toString()).build()
                    )
                }
            }
        })

        routeDataLayout = layoutHolder.findView(R.id.layout_edit_route_data)
        // Hidden until bindOoi finds a non-plan tour.
        routeDataLayout?.visibility = View.GONE

        categoryButton = layoutHolder.findView(R.id.selection_button_category)
        categoryButton?.setOnClickListener { onCategoryClick(it) }

        gettingThereButton = layoutHolder.findView(R.id.selection_button_getting_there)
        gettingThereButton?.setOnClickListener { onGettingThereClick(it) }

        specificDetailsButton = layoutHolder.findView(R.id.selection_button_specific_details)
        // Hidden until the resolvable views for the category say it can be used.
        specificDetailsButton?.visibility = View.GONE

        detailsButton = layoutHolder.findView(R.id.selection_button_details)
        detailsButton?.setOnClickListener { onDetailsClick(it) }

        descriptionButton = layoutHolder.findView(R.id.selection_button_description)
        descriptionButton?.setOnClickListener { onDescriptionClick(it) }

        showOnMapSwitch = layoutHolder.findView(R.id.switch_show_on_map)
        // Starts from the view model's flag and writes every toggle straight back to it.
        showOnMapSwitch?.isChecked = viewModel.savesToMyMap
        showOnMapSwitch?.setOnCheckedChangeListener { _, isChecked: Boolean ->
            viewModel.savesToMyMap = isChecked
        }

        publishSwitch = layoutHolder.findView(R.id.switch_publish)
        // The lambda supplies an alert text for the publish listener, or null for no alert. The
        // text appears only while the tour is unpublished and its short text is null or blank.
        registerCompoundListener(publishSwitch, createPublishSwitchListener {
            // Alert text while the tour is unpublished and has no short description
            if (viewModel.detailed.value?.meta?.workflow != Meta.WorkflowState.PUBLISHED
                && viewModel.detailed.value?.texts?.short.isNullOrBlank()
            ) {
                getString(R.string.make_public_alert_text)
            } else {
                null
            }
        })

        // Offline options
        savePlanOfflineLayout = layoutHolder.findView(R.id.layout_save_plan_offline)
        // Hidden until bindOoi decides whether and how to show it.
        savePlanOfflineLayout?.visibility = View.GONE
        savePlanOfflineText = layoutHolder.findView(R.id.save_plan_offline)
        savePlanOfflineSwitch = layoutHolder.findView(R.id.switch_save_plan_offline)

        leftButton?.setOnClickListener { onSaveClick(it) }

        return layoutHolder.root
    }

    override fun onStartFragment() {
        super.onStartFragment()

        // Planner origins also clear the shared planner state whenever this fragment starts.
        if (origin === Origin.TOUR_PLANNER) {
            ViewModelProvider(requireActivity()).get(TourPlannerViewModel::class.java).reset()
        }
    }

    override fun onStopFragment() {
        super.onStopFragment()

        // When leaving a planner or converted-track edit, MyPage is opened if the community menu
        // cannot be opened, and the review dialog is offered. Offline state is synced on every
        // stop.
        if (origin === Origin.TOUR_PLANNER || origin === Origin.CONVERT_TRACK) {
            if (origin === Origin.TOUR_PLANNER) {
                ViewModelProvider(requireActivity()).get(TourPlannerViewModel::class.java).reset()
            }

            if (!host.canOpen(MenuType.COMMUNITY)) {
                hostApi.startWithTransitions(MyPageFragment.newInstance(), null)
            }

            ReviewDialogs.showDefaultDialog(activity)
        }

        syncOfflineState()
    }

    override fun onWinterInfoChanged(winterInfo: WinterInfo) {
        viewModel.applyBuilder { b: Tour.Builder, _: Tour ->
            b.winterInfo(
                winterInfo
            )
        }
    }

    override fun onAttributeToggled(attribute: FilterList.FilterItem?, add: Boolean) {
        viewModel.applyBuilder { b: Tour.Builder, currentValue: Tour ->
            b.properties(
                currentValue.properties.run {
                    return@run if (add) apply {
                        add(
                            Tag.builder().name(attribute?.tag).title(attribute?.title).build() as Tag
                        )
                    } else {
                        filter { it.name != attribute?.tag }
                    }
                }
            )
        }
    }

    override fun getDeleteConfirmRes(): Int {
        // Uses the last bound tour, so a plan asks to delete a plan and anything else asks to
        // delete a tour.
        return if (tour?.labels?.contains(Label.PLAN) == true) R.string.alert_delete_plan_text else R.string.alert_delete_tour_text
    }

    override fun getDeleteTitleRes(): Int {
        return if (tour?.labels?.contains(Label.PLAN) == true) R.string.alert_delete_plan_head else R.string.alert_delete_tour_head
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_tour
    }

    override fun getSaveMessageRes(): Int {
        // Reads the live view model value rather than the last bound tour.
        return if (viewModel.detailed.value?.hasLabel(Label.PLAN) == true) R.string.tourplanner_saveDialog_title_plan else R.string.alert_save_tour_text
    }

    override fun getContentLayoutRes(): Int = R.layout.layout_edit_tour

    override fun createViewModel(): EditOoiViewModel<Tour, Tour.Builder> {
        // Scoped to this fragment, so it lives as long as this editor.
        return ViewModelProvider(this).get(TourViewModel::class.java)
    }

    /* TourDetailsEditFragment.Listener */
    override fun onRatingChanged(ratingType: RatingType, newRating: Int) {
        // Only the four listed rating types change the rating info; any other type leaves the
        // builder untouched.
        viewModel.applyBuilder { b: Tour.Builder, currentValue: Tour ->
            when (ratingType) {
                RatingType.TECHNIQUE -> {
                    // The builder starts from the current rating info, so the other ratings keep
                    // their values.
                    val ratinginfo = currentValue.ratingInfo.ratingInfoBuilder().technique(newRating).build()
                    b.ratingInfo(ratinginfo)
                }

                RatingType.STAMINA -> {
                    val ratinginfo = currentValue.ratingInfo.ratingInfoBuilder().stamina(newRating).build()
                    b.ratingInfo(ratinginfo)
                }

                RatingType.EXPERIENCE -> {
                    val ratinginfo = currentValue.ratingInfo.ratingInfoBuilder().experience(newRating).build()
                    b.ratingInfo(ratinginfo)
                }

                RatingType.LANDSCAPE -> {
                    val ratinginfo = currentValue.ratingInfo.ratingInfoBuilder().landscape(newRating).build()
                    b.ratingInfo(ratinginfo)
                }

                else -> {}
            }
        }
    }

    override fun onTextChanged(textType: TextType, text: String) {
        // Only public transit, getting-there and parking texts are handled; other types are
        // ignored.
        viewModel.applyBuilder { b: Tour.Builder, currentValue: Tour ->
            when (textType) {
                TextType.PUBLIC_TRANSIT -> {
                    val texts = currentValue.texts.textsBuilder().publicTransit(text).build()
                    b.texts(texts)
                }

                TextType.GETTING_THERE -> {
                    val texts = currentValue.texts.textsBuilder().gettingThere(text).build()
                    b.texts(texts)
                }

                TextType.PARKING -> {
                    val texts = currentValue.texts.textsBuilder().parking(text).build()
                    b.texts(texts)
                }

                else -> {}
            }
        }
    }

    override fun onTourClientEdited(tourClientEdit: TourClientEdit) {
        viewModel.applyBuilder { b: Tour.Builder, _: Tour ->
            b.clientEdit(
                tourClientEdit
            )
        }
    }

    /* EditTourDescriptionFragment.Listener */
    override fun onTextChanged(sectionType: TourSection, text: String) {
        // Each section replaces one text field on a builder made from the current texts; unlisted
        // sections change nothing.
        viewModel.applyBuilder { b: Tour.Builder, currentValue: Tour ->
            when (sectionType) {
                TourSection.SHORT -> {
                    val texts = currentValue.texts.textsBuilder().shortText(text).build()
                    b.texts(texts)
                }

                TourSection.LONG -> {
                    val texts = currentValue.texts.textsBuilder().longText(text).build()
                    b.texts(texts)
                }

                TourSection.DIRECTIONS -> {
                    val texts = currentValue.texts.textsBuilder().directions(text).build()
                    b.texts(texts)
                }

                TourSection.STARTING_POINT -> {
                    val texts = currentValue.texts.textsBuilder().startingPoint(text).build()
                    b.texts(texts)
                }

                TourSection.DESTINATION -> {
                    val texts = currentValue.texts.textsBuilder().destination(text).build()
                    b.texts(texts)
                }

                TourSection.TERMS -> {
                    val texts = currentValue.texts.textsBuilder().terms(text).build()
                    b.texts(texts)
                }

                TourSection.TIP -> {
                    val texts = currentValue.texts.textsBuilder().tip(text).build()
                    b.texts(texts)
                }

                TourSection.SAFETY_GUIDELINES -> {
                    val texts = currentValue.texts.textsBuilder().safetyGuidelines(text).build()
                    b.texts(texts)
                }

                TourSection.EQUIPMENT -> {
                    val texts = currentValue.texts.textsBuilder().equipment(text).build()
                    b.texts(texts)
                }

                TourSection.ADDITIONAL_INFO -> {
                    val texts = currentValue.texts.textsBuilder().additionalInformation(text).build()
                    b.texts(texts)
                }

                else -> {}
            }
        }
    }

    /* EditSpecificDetailsFragment.ExpositionListener */
    override fun onExpositionsSelected(expositions: Set<Exposition>) {
        // The selected set replaces the tour's expositions.
        viewModel.applyBuilder { b: Tour.Builder, _: Tour ->
            b.exposition(
                expositions
            )
        }
    }

    override fun onPublicTransportChanged(isPublicTransport: Boolean) {
        // Adds or removes the public-transport-friendly label to match the flag.
        viewModel.applyBuilder { b: Tour.Builder, _: Tour ->
            if (isPublicTransport) {
                b.addLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            } else {
                b.removeLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            }
        }
    }

    override fun onSeasonSelected(season: Season) {
        // The chosen season replaces the tour's season.
        viewModel.applyBuilder { b: Tour.Builder, _: Tour ->
            b.season(
                season
            )
        }
    }
}
