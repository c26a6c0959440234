/*
 * Provides an abstract edit screen for one OOI, made of a title field, an optional static map, an
 * images child fragment, bottom buttons and a subclass layout. The OOI lives in the view model's
 * `detailed` LiveData, and every emission is bound to the views while all registered text watchers
 * and switch listeners are detached, then reattached. User edits travel through those listeners
 * into `viewModel.update`. The save, preview and geometry buttons flush pending watchers before
 * calling `saveAndNavigate`, and the outcome returns through the `events` LiveData to
 * `onNavigationEvent`. `onCreate` must create the view model and listener maps before
 * `onCreateView` registers into them and `onActivityCreated` observes.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.util.Pair
import app.consent.ImageCallback
import app.dialog2.AlertDialogFragment
import app.edit.EditImagesFragment
import app.extensions.isFragmentUsable
import app.extensions.metaBuilder
import app.extensions.observeOnce
import app.extensions.toApiLocation
import app.format2.FormatterFactory
import app.geo.bounds.MapFeatures
import app.image.ImageFullscreenFragment
import app.log.LabelTextViews
import app.log.ViewHelpers
import app.logging.Logger2
import app.log.TextWatcherAdapter
import app.menu.OoiNavigation
import app.view.inflate.LayoutHolder
import app.viewmodel.EditOoiViewModel
import app.viewmodel.UserProfileViewModel
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.animation.TranslateBottomBehavior
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import de.geomobile.tourinfo.R

/**
 * Base fragment for editing an OOI with a title field, a static map, images and bottom buttons.
 *
 * @param T the OOI type
 * @param V the OOI builder type
 */
abstract class EditOoiFragment<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> :
    MapModuleFragment(), EditImagesFragment.EditImagesListener,
    AlertDialogFragment.ButtonClickListener, ImageCallback {
    private var toolbar: Toolbar? = null
    /**
     * Created once in onCreate by createViewModel and then initialized, so any access before
     * onCreate throws for an uninitialized lateinit.
     */
    lateinit var viewModel: EditOoiViewModel<T, V>
    private var contentContainer: ViewGroup? = null
    private var buttonLayoutBottom: ViewGroup? = null
    private var staticMapEditButton: Button? = null
    private var titleEdit: EditText? = null
    private var titleContainer: View? = null
    private var deleteButton: Button? = null
    var leftButton: Button? = null
        private set
    var rightButton: Button? = null
        private set
    /**
     * Reused from the child fragment manager by tag when it already exists, otherwise created in
     * onCreateView; null when the layout has no images container.
     */
    private var imagesFragment: EditImagesFragment? = null
    private var loadingStateView: LoadingStateView? = null
    /**
     * Stays null when the static map is disabled or the fragment is not usable while the view is
     * created; the map binding in onActivityCreated is skipped then.
     */
    var mapFragment: MapBoxFragment? = null
        private set
    /**
     * Registry of every watcher this screen controls, keyed by its field, so one field holds at
     * most one watcher; detachWatchers and attachWatchers iterate it around each binding.
     */
    private lateinit var textWatchers: MutableMap<EditText, TextWatcherAdapter>
    /**
     * Same registry for switches and check boxes, toggled together with the text watchers.
     */
    private lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>
    /**
     * Built in onCreate from the context and not read by this class itself.
     */
    lateinit var formatter: FormatterFactory

    /**
     * When false, onCreateView hides the whole static map layout and creates neither the map
     * fragment nor its edit button.
     */
    open fun isStaticMapEnabled(): Boolean {
        return true
    }

    /**
     * Consulted only when an ooi_id argument is present; for a new OOI the button is always shown
     * as a discard button.
     */
    open fun isDeleteEnabled(): Boolean {
        return true
    }

    /**
     * When false, the title container is hidden with its top margin cleared and no title watcher
     * is registered.
     */
    open fun isTitleFieldEnabled(): Boolean {
        return true
    }

    /**
     * Even when true, the OOI is recorded only on first creation with an ooi_id argument.
     */
    open fun shouldRecordRecentlyViewed(): Boolean {
        return true
    }

    @StringRes
    open fun getDeleteTitleRes(): Int {
        return R.string.delete
    }

    @StringRes
    open fun getDeleteConfirmRes(): Int {
        return R.string.alert_delete_text
    }

    @StringRes
    open fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    /**
     * Returning -1 suppresses the saved toast in showSavedAndClose.
     */
    @StringRes
    open fun getSaveMessageRes(): Int {
        return R.string.alert_save_text
    }

    @StringRes
    open fun getEditButtonTextRes(): Int {
        return R.string.edit_btn
    }

    /**
     * Inflated and attached into custom_content_container after the base views are set up.
     */
    @LayoutRes
    abstract fun getContentLayoutRes(): Int


    /**
     * Called on every emission, including null, after the base views are bound and before the
     * watchers are reattached, so writes to fields here do not reach the registered listeners.
     */
    abstract fun bindOoi(ooi: T?)

    /**
     * Reached only through the EDIT_GEOMETRY event, which arrives after saveAndNavigate.
     */
    abstract fun openGeometryEditor()

    /**
     * Called once per onCreate; the result is stored in viewModel and initialized with the ooi_id
     * argument and the full argument bundle.
     */
    abstract fun createViewModel(): EditOoiViewModel<T, V>

    /**
     * The superclass gets the first chance, then the discard dialog, then a plain close; every
     * path returns true, so the press is always consumed here.
     */
    override fun handleBackPress(): Boolean {
        if (super.handleBackPress()) {
            return true
        }

        if (showDiscardDialogIfChanged()) {
            return true
        }

        onCloseWithoutSaving()
        return true
    }

    /**
     * The keyboard is hidden before any event is dispatched; event values other than the four
     * handled ones are only logged.
     */
    open fun onNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
        hideKeyboard()
        when (navigationEvent) {
            EditOoiViewModel.NavigationEvent.CLOSE_SAVED -> showSavedAndClose()
            EditOoiViewModel.NavigationEvent.CLOSE_DELETED -> onCloseDeleted()
            EditOoiViewModel.NavigationEvent.PREVIEW -> showPreview()
            EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY -> openGeometryEditor()
            else -> Logger2.log(
                javaClass.getName(),
                "Skip navigation event: " + navigationEvent
            )
        }
    }

    /**
     * Gives control over certain UI elements depending on some permissions like [Permission.DELETE].
     * Can be overriden by subclasses to manage other elements.
     *
     * @param permissions the permissions
     */
    open fun updatePermissions(permissions: Set<Permission>) {
        // A permission set without DELETE disables the delete button, and one without UPDATE
        // disables both the save button and the map edit button; an empty set disables all three.
        deleteButton?.isEnabled = permissions.contains(Permission.DELETE)
        leftButton?.isEnabled = permissions.contains(Permission.UPDATE)
        staticMapEditButton?.isEnabled = permissions.contains(Permission.UPDATE)
    }

    /**
     * Pops one entry off the child back stack, where showSubModule pushes its fragment; nothing
     * happens when the fragment is not usable.
     */
    override fun onAttached(baseFragment: BaseFragment) {
        if (!isFragmentUsable(this)) {
            return
        }

        childFragmentManager.popBackStack()
    }

    /**
     * A null image means "add the image with this id from the current OOI", while a non-null image
     * becomes the cover; any missing id, OOI, image list or match ends the call silently.
     */
    override fun onImageReady(imageId: String?, image: Image?) {
        if (imageId == null) {
            return
        }

        if (image == null) {
            val detailed = viewModel.detailed.getValue()
            if (detailed == null) {
                return
            }

            val images = detailed.getImages()
            if (images == null) {
                return
            }

            val foundImage: Image? = images.firstOrNull { it.getId() == imageId }
            if (foundImage == null) {
                return
            }

            viewModel.addImage(foundImage)
        } else {
            viewModel.setCoverImage(image)
        }
    }

    /**
     * The sub module replaces the container content and is added to the back stack, so popping the
     * stack restores the previous content.
     */
    fun showSubModule(baseFragment: BaseFragment) {
        if (!isFragmentUsable(this)) {
            return
        }

        hideKeyboard()
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, baseFragment, SUBMODULE_FRAGMENT_TAG)
            .addToBackStack(SUBMODULE_FRAGMENT_TAG)
            .commit()
    }

    /**
     * The three tag checks are independent, and each dismisses its dialog. For the delete dialog
     * only the positive button acts. For the discard dialog positive saves, negative discards, and
     * the neutral cancel only dismisses.
     */
    override fun onButtonClick(alertDialogFragment: AlertDialogFragment, clickedButton: Int) {
        val deleteDialog = DELETE_DIALOG_TAG == alertDialogFragment.getTag()
        if (deleteDialog) {
            alertDialogFragment.dismiss()
            if (clickedButton == DialogInterface.BUTTON_POSITIVE) {
                viewModel.delete()
            }
        }

        val discardDialog = DISCARD_DIALOG_TAG == alertDialogFragment.getTag()
        if (discardDialog) {
            alertDialogFragment.dismiss()

            when (clickedButton) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Flushed first so that typing still held by a delayed watcher is in the view
                    // model before it saves.
                    flushTextWatchers()
                    viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
                }

                DialogInterface.BUTTON_NEGATIVE -> onDiscardConfirmed()
            }
        }

        val publishDialog = PUBLISH_DIALOG_TAG == alertDialogFragment.getTag()
        if (publishDialog) {
            if (clickedButton == DialogInterface.BUTTON_POSITIVE) {
                // The tags carry the image id that onImageAction attached with setTagsList when it
                // opened this dialog.
                val keys = alertDialogFragment.tags
                if (keys == null) {
                    return
                }
                val imageId = keys.firstOrNull()
                if (imageId == null) {
                    return
                }
                val detailed = viewModel.detailed.getValue()
                if (detailed == null) {
                    return
                }
                val images = detailed.getImages()
                if (images == null) {
                    return
                }
                val foundImage: Image? =
                    images.firstOrNull { it.getId() == imageId }
                if (foundImage == null) {
                    return
                }
                // Confirming publishes the image and marks it primary in one rebuild, so it meets
                // the published requirement that SET_PRIMARY checks.
                val editedImage = foundImage.newBuilder()
                    .meta(
                        foundImage.getMeta().metaBuilder()
                            .workflow(Meta.WorkflowState.PUBLISHED)
                            .build()
                    )
                    .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .build()
                viewModel.setCoverImage(editedImage)
            }

            alertDialogFragment.dismiss()
        }
    }

    /**
     * The image id is resolved against the images of the current OOI; an unknown id, or no OOI
     * yet, ignores the action.
     */
    override fun onImageAction(
        editImagesFragment: EditImagesFragment,
        imageId: String,
        action: EditImagesFragment.Action
    ) {
        val detailed = viewModel.detailed.getValue()
        if (detailed == null) {
            return
        }

        val images = detailed.getImages()
        if (images == null) {
            return
        }

        val image: Image? = images.firstOrNull { it.getId() == imageId }
        if (image == null) {
            return
        }


        when (action) {
            EditImagesFragment.Action.VIEW -> {
                // show image in gallery
                val images = detailed.getImages()
                if (images == null) {
                    return
                }

                // The gallery opens at the tapped image's position in the list, for example index
                // 2 of 5, and shared element transitions are used only when the images fragment
                // exists.
                val fragment: ImageFullscreenFragment =
                    ImageFullscreenFragment.newInstance(images, images.indexOf(image), true, true)
                val sharedElements: List<Pair<View, String>>? =
                    if (imagesFragment == null) null else imagesFragment!!.getSharedElements()
                hostApi.startWithTransitions(fragment, sharedElements)
            }

            EditImagesFragment.Action.SET_PRIMARY -> {
                // show warning if not published yet
                val meta = image.getMeta()
                // An image without meta or not yet published cannot become the cover directly; the
                // user is asked to publish it, and the answer is handled in the publish branch of
                // onButtonClick.
                if (meta == null || meta.getWorkflow() != Meta.WorkflowState.PUBLISHED) {
                    showDialog(
                        AlertDialogFragment.builder()
                            .setTitle(getString(R.string.publish_image_thumbnail_title))
                            .setMessage(getString(R.string.publish_image_thumbnail_text))
                            .setPositiveButton(getString(R.string.ok))
                            .setTagsList(listOf(imageId))
                            .setNegativeButton(getString(R.string.cancel))
                            .create(),
                        PUBLISH_DIALOG_TAG
                    )
                    return
                }

                // set image with preference property 'is_primary'
                val editedImage = image.newBuilder()
                    .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .build()
                viewModel.setCoverImage(editedImage)
            }

            // EDIT opens the image editor as a sub module inside this screen, not as a separate
            // screen.
            EditImagesFragment.Action.REMOVE -> viewModel.removeImage(image)
            EditImagesFragment.Action.EDIT -> showSubModule(
                EditImageFragment.newInstanceForImage(
                    image,
                    false,
                    true
                )
            )

            else -> return
        }
    }

    /**
     * Each image is handed to addImage one by one, in list order.
     */
    override fun onImagesChanged(editImagesFragment: EditImagesFragment, images: List<Image>) {
        for (image in images) {
            viewModel.addImage(image)
        }
    }

    override fun onSeeAllRequested(editImagesFragment: EditImagesFragment) {
    }

    /**
     * Waits for one user emission before adding the image; with a null user the image gets no
     * author or source.
     */
    override fun onImageLocated(editImagesFragment: EditImagesFragment, uri: Uri, location: Location?) {
        UserProfileViewModel.userFor(this).observeOnce(viewLifecycleOwner) { user: User? ->
            addImageFromUri(uri, location, user)
        }
    }

    /**
     * Works only when the bottom bar sits in a CoordinatorLayout; otherwise the call does nothing.
     * Passing false removes any existing behavior.
     */
    fun setBottomBehavior(addBehavior: Boolean) {
        val layoutParams = buttonLayoutBottom?.getLayoutParams()
        if (layoutParams !is CoordinatorLayout.LayoutParams) {
            return
        }

        val lp: CoordinatorLayout.LayoutParams = layoutParams
        lp.behavior = if (addBehavior) TranslateBottomBehavior() else null
    }

    /**
     * Only a new OOI gets the dialog. Returning true tells callers that the dialog now owns the
     * decision, while false lets them close right away. Answers arrive in the discard branch of
     * onButtonClick.
     */
    fun showDiscardDialogIfChanged(): Boolean {
        if (viewModel.isNew) {
            val builder = AlertDialogFragment.builder()
                .setMessage(context?.getString(R.string.alert_discard_changes))
                .setPositiveButton(getString(R.string.yes))
                .setNeutralButton(getString(R.string.cancel))
                .setNegativeButton(getString(R.string.no))
            showDialog(builder.create(), DISCARD_DIALOG_TAG)
            return true
        }

        return false
    }

    /**
     * Does nothing until the first OOI has been loaded.
     */
    open fun showPreview() {
        val detailed = viewModel.detailed.getValue()
        if (detailed == null) {
            return
        }

        hideKeyboard()
        hostApi.startWithTransitions(
            OoiDetailsFragment.newInstanceForSnippet(
                detailed,
                OoiDetailsFragment.FragmentMode.PREVIEW
            ),
            null
        )
    }

    /**
     * An ooi_id argument marks an existing OOI, whose button shows only when isDeleteEnabled
     * allows it. Without one, the button is always visible and relabeled as discard. Clicks go to
     * onDeleteClick with that flag.
     */
    fun setupDeleteButton() {
        val hasStartOoi = getArguments()?.getString("ooi_id") != null
        deleteButton?.setOnClickListener { view -> this.onDeleteClick(hasStartOoi, view) }

        if (hasStartOoi) {
            deleteButton?.setVisibility(if (isDeleteEnabled()) View.VISIBLE else View.GONE)
        } else {
            deleteButton?.setVisibility(View.VISIBLE)
            deleteButton?.setText(R.string.discard)
        }
    }

    fun setupTitleField() {
        if (isTitleFieldEnabled()) {
            titleContainer?.setVisibility(View.VISIBLE)
            // Only registered here; the watcher starts listening when attachWatchers runs after
            // the first binding, and each delayed change writes the title into the view model's
            // builder.
            registerTextWatcher(titleEdit, object : TextWatcherAdapter() {
                override fun onTextChangedDelayed(text: Editable) {
                    viewModel.update { title(text.toString()) }
                }
            })
        } else {
            // The margin is cleared before hiding so that no gap stays above the custom content.
            val lp = titleContainer?.getLayoutParams()
            if (lp is ViewGroup.MarginLayoutParams) {
                val mlp = lp
                mlp.topMargin = 0
                titleContainer?.setLayoutParams(mlp)
            }
            titleContainer?.setVisibility(View.GONE)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Content and bottom buttons stay hidden until the first non-null OOI switches the state
        // to IDLE.
        showLoadingState(LoadingStateView.State.BUSY)

        viewModel.detailed.observe(viewLifecycleOwner) { detailed ->
            // binding the data must not trigger the registered listeners
            detachWatchers()

            if ((detailed != null)) {
                showLoadingState(LoadingStateView.State.IDLE)

                val detailedTitle = detailed.getTitle()
                // A blank or missing OOI title falls back to the module title for the screen
                // title.
                setTitle2(if (detailedTitle.isNullOrBlank()) ViewHelpers.getModuleTitle(this) else detailedTitle)

                // Text is only replaced while the field is unfocused or empty, so an emission does not
                // overwrite what the user is typing.
                LabelTextViews.setTextIfUnfocused(titleEdit, detailed.getTitle())

                val fragment = mapFragment
                if (fragment != null) {
                    // The map callback may run later, with a null interaction, in which case
                    // nothing is drawn. Detail overlays are added only when MapFeatures finds any
                    // for this OOI; the layer is then applied and the camera moved to the OOI.
                    fragment.runWhenReady { interaction ->
                        interaction ?: return@runWhenReady
                        val builder = interaction.editOoiLayer()
                        if (MapFeatures.detailedOverlays(requireContext(), detailed) != null) {
                            interaction.applyOoiLayer(builder.withDetailed(detailed))
                        }
                        interaction.applyOoiLayer(builder)
                        interaction.moveToDetailed(detailed, false)
                    }
                }

                imagesFragment?.setImages(detailed.getImages())
                // Saving is allowed for a new OOI, or for an existing one with a valid draft; for
                // example, an existing OOI with an invalid draft has the button disabled.
                leftButton?.setEnabled(viewModel.isNew || viewModel.hasValidDraft())
            } else if (!viewModel.hasLocalChanges) {
                showLoadingState(LoadingStateView.State.ERRONEOUS)
            }

            bindOoi(detailed)

            if (detailed != null) {
                // Server permissions are applied only when the dms__enabled flag is set and the
                // content is not owned by the user. Missing meta or a missing permission set
                // becomes an empty set, which disables all three controlled buttons.
                if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(
                        requireContext()
                    ).utils().isOwnedContent(detailed)
                ) {
                    val permissions = detailed.getMeta()
                    this.updatePermissions(
                        if ((permissions == null || permissions.getPermissions() == null)) emptySet() else permissions.getPermissions()
                    )
                }
            }

            // Reattached only after bindOoi and the permission update, so none of the programmatic
            // writes above reach the view model.
            attachWatchers()
        }
        // Null events are filtered out in onNavigationEventChanged before dispatch.
        viewModel.events
            .observe(viewLifecycleOwner) { navigationEvent -> this.onNavigationEventChanged(navigationEvent) }
    }

    private fun onNavigationEventChanged(navigationEvent: EditOoiViewModel.NavigationEvent?) {
        if (navigationEvent == null) {
            return
        }

        onNavigationEvent(navigationEvent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ooiId = getArguments()?.getString("ooi_id")
        // A null savedInstanceState limits the recently viewed entry to first creation, so
        // recreating the fragment does not add the same OOI again; the basket update runs
        // asynchronously with no callback.
        if ((ooiId != null) && (savedInstanceState == null)
            && shouldRecordRecentlyViewed()
        ) {
            RepositoryManager.instance(getContext()).getBaskets().updateItems(
                BasketsRepository.BasketId.RECENTLY_VIEWED.getLocalId(),
                BasketsRepository.Utils.BasketOp.ADD, ooiId
            ).async(null)
        }
        viewModel = createViewModel()
        viewModel.initialize(ooiId, getArguments())
        // Both registries are created here so that views set up in onCreateView and subclass code
        // can register into them.
        textWatchers = HashMap<EditText, TextWatcherAdapter>()
        compoundButtonListeners =
            HashMap<CompoundButton, CompoundButton.OnCheckedChangeListener>()
        formatter = FormatterFactory.create(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Setup order matters: the toolbar, map and base views come first, and setupTitleField and
        // setupDeleteButton need their views already found. The subclass layout and the images
        // fragment are added last.
        val holder: LayoutHolder =
            LayoutHolder.inflate(R.layout.fragment_edit_ooi_module, inflater, container)

        // Inflate toolbar with custom navigation click listener
        toolbar = holder.findView(R.id.toolbar) as Toolbar?
        setupToolbar(toolbar)
        toolbar?.setNavigationOnClickListener { view -> this.onToolbarNavigationClick(view) }

        // The map fragment goes into its container under MAP_BOX_FRAGMENT_TAG; without a usable
        // fragment or with the hook off, the whole map section is hidden.
        if (isStaticMapEnabled() && isFragmentUsable(this)) {
            mapFragment = MapBoxFragment.newInstance(false)
            if (mapFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(
                        R.id.static_map_fragment_container,
                        mapFragment!!,
                        MAP_BOX_FRAGMENT_TAG
                    )
                    .commit()
            }
            staticMapEditButton = holder.findView(R.id.static_map_button_edit) as Button?
            staticMapEditButton?.setText(requireContext().getString(getEditButtonTextRes()))
            staticMapEditButton?.setOnClickListener { view -> this.onEditGeometryClick(view) }
        } else {
            holder.findView<View>(R.id.static_map_layout)?.visibility = View.GONE
        }

        loadingStateView = holder.findView(R.id.loading_state) as LoadingStateView?

        contentContainer = holder.findView(R.id.content_container) as ViewGroup?
        contentContainer?.setVisibility(View.INVISIBLE)

        buttonLayoutBottom = holder.findView(R.id.button_layout_bottom) as ViewGroup?
        buttonLayoutBottom?.setVisibility(View.INVISIBLE)

        titleEdit = holder.findEditText(R.id.edit_title)
        // The 250 character limit is appended to any filters already set, which keep working.
        if (titleEdit != null) {
            titleEdit!!.setFilters(
                titleEdit!!.getFilters()?.plus(InputFilter.LengthFilter(250))
            )
        }

        titleContainer = holder.findView(R.id.edit_title)
        setupTitleField()

        deleteButton = holder.findView(R.id.button_delete) as Button?
        setupDeleteButton()

        leftButton = holder.findView(R.id.button_left) as Button?
        leftButton?.setOnClickListener { view -> this.onCloseSavedClick(view) }

        rightButton = holder.findView(R.id.button_right) as Button?
        rightButton?.setOnClickListener { view -> this.onPreviewClick(view) }

        // Passing the container as root attaches the subclass layout to it, so subclasses can find
        // their views once this method returns.
        inflater.inflate(
            getContentLayoutRes(),
            holder.findView(R.id.custom_content_container) as ViewGroup?
        )

        // After recreation the child fragment manager already holds the images fragment, and
        // reusing it by tag avoids adding a second copy.
        val imagesFragment = childFragmentManager.findFragmentByTag(EDIT_IMAGES_FRAGMENT_TAG)
        this.imagesFragment = imagesFragment as? EditImagesFragment
        if (isFragmentUsable(this) && (this.imagesFragment == null)) {
            // An images fragment is created only when the merged layout contains its container, so
            // subclass layouts decide whether images are editable.
            if (holder.findView<View>(R.id.edit_images_fragment_container) != null) {
                this.imagesFragment = EditImagesFragment.newInstance(getString(R.string.media))
                if (this.imagesFragment != null) {
                    childFragmentManager.beginTransaction()
                        .replace(
                            R.id.edit_images_fragment_container,
                            this.imagesFragment!!,
                            EDIT_IMAGES_FRAGMENT_TAG
                        )
                        .commit()
                }
            }
        }

        markInitialized(holder.findView(R.id.custom_content_container))
        return holder.root()
    }

    override fun onDestroyView() {
        // Listeners are removed before the views go away, so no callback from the old views
        // reaches the view model.
        detachWatchers()
        super.onDestroyView()
    }

    private fun detachWatchers() {
        // Pending delayed callbacks are cancelled first, so queued text does not fire after the
        // watcher has been removed.
        cancelTextWatchers()
        // detach text watchers to avoid being called on configuration changes
        for (entry in textWatchers.entries) {
            entry.key.removeTextChangedListener(entry.value)
        }


        for (entry in compoundButtonListeners.entries) {
            entry.key.setOnCheckedChangeListener(null)
        }
    }

    /**
     * Calls cancel on each registered watcher; used by both detachWatchers and attachWatchers
     * before they change the listeners.
     */
    fun cancelTextWatchers() {
        for (textWatcher in textWatchers.values) {
            textWatcher.cancel()
        }
    }

    private fun attachWatchers() {
        // Cancelling before attaching keeps pending callbacks from the binding step out of the
        // view model.
        cancelTextWatchers()

        for (entry in textWatchers.entries) {
            entry.key.addTextChangedListener(entry.value)
        }

        for (entry in compoundButtonListeners.entries) {
            // Switch listeners are set again by replacement, since a CompoundButton holds only one
            // listener.
            entry.key.setOnCheckedChangeListener(entry.value)
        }
    }

    /**
     * Used before every saveAndNavigate call in this class, so watcher output pending in the
     * adapters is handed over before the view model saves.
     */
    fun flushTextWatchers() {
        for (textWatcher in textWatchers.values) {
            textWatcher.flush()
        }
    }

    open fun showSavedAndClose() {
        // -1 is the opt-out value from getSaveMessageRes; any other resource is shown as a short
        // toast before leaving.
        if (getSaveMessageRes() != -1) {
            Toast.makeText(getContext(), getSaveMessageRes(), Toast.LENGTH_SHORT).show()
        }

        handleBack()
    }

    private fun onToolbarNavigationClick(v: View?) {
        // Same rule as the back press: a new OOI asks first, while any other OOI closes without
        // saving.
        if (!showDiscardDialogIfChanged()) {
            onCloseWithoutSaving()
        }
    }

    private fun addImageFromUri(uri: Uri, location: Location?, user: User?) {
        // A null image from resolveImage is ignored. A resolved one gets the device location as
        // its point, if any, fresh meta with the user's author and source, and the gallery
        // relation, then is added to the view model.
        viewModel.resolveImage(uri.toString()) { image ->
            if (image != null) {
                val editedImage = image.newBuilder()
                    .point(if (location == null) null else location.toApiLocation())
                    .meta(
                        Meta.builder()
                            .author(user?.meta?.author)
                            .source(user?.meta?.source)
                            .build()
                    )
                    .addRelation(ImageSnippet.Relation.IS_GALLERY)
                    .build()
                viewModel.addImage(editedImage)
            }
        }
    }

    /**
     * Each of these three close hooks calls handleBack by default; subclasses override them to act
     * differently after delete, discard or a plain close.
     */
    open fun onCloseDeleted() {
        handleBack()
    }

    open fun onDiscardConfirmed() {
        handleBack()
    }

    open fun onCloseWithoutSaving() {
        handleBack()
    }

    private fun onReloadClick(v: View?) {
        viewModel.refresh()
    }

    /**
     * The loading view state decides visibility: only the IDLE states show content and buttons,
     * while the busy and error states hide both.
     */
    fun showLoadingState(state: LoadingStateView.State) {
        loadingStateView?.setState(state)

        when (state) {
            LoadingStateView.State.IDLE, LoadingStateView.State.IDLE_MESSAGE -> {
                contentContainer?.setVisibility(View.VISIBLE)
                buttonLayoutBottom?.setVisibility(View.VISIBLE)
            }

            LoadingStateView.State.BUSY, LoadingStateView.State.BUSY_MESSAGE -> {
                contentContainer?.setVisibility(View.INVISIBLE)
                buttonLayoutBottom?.setVisibility(View.INVISIBLE)
            }

            LoadingStateView.State.ERRONEOUS, LoadingStateView.State.ERRONEOUS_MESSAGE, LoadingStateView.State.ERRONEOUS_ICON -> {
                contentContainer?.setVisibility(View.INVISIBLE)
                buttonLayoutBottom?.setVisibility(View.INVISIBLE)
                // Every error state adds a reload hint and a click listener that asks the view
                // model to refresh.
                loadingStateView?.setMessage(getContext()?.getString(R.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener { view -> this.onReloadClick(view) }
            }

            else -> {}
        }
    }

    /**
     * Creates a listener that sets the workflow state to published or new when the switch changes.
     * The switch is reset if no user is logged in or if the message provider returns a message.
     */
    fun createPublishSwitchListener(messageProvider: (() -> String?)? = null): CompoundButton.OnCheckedChangeListener {
        // The switch has already changed when this runs, and the new workflow state is taken from
        // it. Without a logged-in user, or when the message provider returns text, the switch is
        // set back and nothing is saved. For example, turning it on while logged out shows the
        // login screen and leaves the switch off.
        return object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(switchButton: CompoundButton?, checked: Boolean) {
                val newState: Meta.WorkflowState
                if (checked) {
                    newState = Meta.WorkflowState.PUBLISHED
                } else {
                    newState = Meta.WorkflowState.NEW
                }
                UserProfileViewModel.userFor(this@EditOoiFragment).observeOnce(viewLifecycleOwner) { user: User? ->
                    if (user == null) {
                        // The listener is removed while the switch is reset, since setChecked
                        // would otherwise call this listener again and start a second user lookup.
                        switchButton?.setOnCheckedChangeListener(null)
                        switchButton?.setChecked(!checked)
                        switchButton?.setOnCheckedChangeListener(this)

                        OoiNavigation.showLogin(this@EditOoiFragment)
                    } else {
                        val errorMessage = messageProvider?.invoke()
                        if (errorMessage != null) {
                            switchButton?.setOnCheckedChangeListener(null)
                            switchButton?.setChecked(!checked)
                            switchButton?.setOnCheckedChangeListener(this)

                            Toast.makeText(requireContext(), errorMessage, Toast.LENGTH_LONG)
                                .show()
                        } else {
                            // Only the workflow state in the current meta is replaced; the rest of
                            // the meta is copied by its builder.
                            viewModel.update { currentData ->
                                meta(
                                    
                                        currentData
                                            .getMeta()
                                    .metaBuilder()
                                        .workflow(newState)
                                        .build()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only stored; the listener takes effect at the next attachWatchers, which follows each
     * binding. A null button is ignored, and a second registration for the same button replaces
     * the first.
     */
    fun registerCompoundListener(
        switchButton: CompoundButton?,
        listener: CompoundButton.OnCheckedChangeListener
    ) {
        if (switchButton != null) {
            compoundButtonListeners.put(switchButton, listener)
        }
    }

    /**
     * Like registerCompoundListener, the watcher starts listening only at the next attachWatchers,
     * and a null field is ignored.
     */
    fun registerTextWatcher(
        editText: EditText?,
        delayedTextWatcher: TextWatcherAdapter
    ) {
        if (editText != null) {
            textWatchers.put(editText, delayedTextWatcher)
        }
    }

    private fun onDeleteClick(isStartOoi: Boolean, v: View?) {
        // An existing OOI that was not opened by id is discarded without asking. An OOI opened by
        // id gets a titled delete confirmation, and a new one gets the untitled reset message.
        // Both dialogs share DELETE_DIALOG_TAG, so a confirmation calls viewModel.delete in either
        // case.
        if (!isStartOoi && !viewModel.isNew) {
            onDiscardConfirmed()
            return
        }

        val builder = AlertDialogFragment.builder()
            .setMessage(getString(if (isStartOoi) getDeleteConfirmRes() else getResetMessageRes()))
            .setPositiveButton(getString(R.string.yes))
            .setNegativeButton(getString(R.string.no))

        if (isStartOoi) {
            builder.setTitle(getString(getDeleteTitleRes()))
        }

        showDialog(builder.create(), DELETE_DIALOG_TAG)
    }

    private fun onEditGeometryClick(v: View?) {
        // The three save buttons all flush the watchers and then save; the view model sends back
        // the event that picks where to go next.
        flushTextWatchers()
        viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY)
    }

    private fun onCloseSavedClick(v: View?) {
        flushTextWatchers()
        viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
    }

    private fun onPreviewClick(v: View?) {
        flushTextWatchers()
        viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
    }

    /**
     * The dialog tags let onButtonClick tell dialogs apart, and the fragment tags identify child
     * fragments in the child fragment manager.
     */
    companion object {
        private const val PUBLISH_DIALOG_TAG = "publish_image_thumbnail_dialog"
        private const val DELETE_DIALOG_TAG = "delete_dialog"
        private const val DISCARD_DIALOG_TAG = "discard_dialog"
        private const val LOGIN_DIALOG_TAG = "login_dialog"
        private const val EDIT_IMAGES_FRAGMENT_TAG = "edit_images_fragment"
        private const val MAP_BOX_FRAGMENT_TAG = "map_box_fragment"
        private const val SUBMODULE_FRAGMENT_TAG = "submodule_fragment"
    }
}
