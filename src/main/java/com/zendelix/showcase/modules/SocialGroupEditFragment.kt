/*
 * Edit screen for a social group. Views are found in onCreateView and filled from the current
 * group in bindOoi. Every user edit goes back as a builder function through
 * viewModel.applyBuilder, which receives the builder and the current group, instead of changing
 * the group directly. Visibility uses two radio buttons plus a switch that together give PUBLIC,
 * PRIVATE or HIDDEN. Activities, regions and members are chosen in picker fragments whose
 * callbacks write the choice into the builder. The owning user is observed from the view model,
 * and image picking needs that user as the author.
 */
package com.zendelix.showcase.modules

import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.buddy.UserPickerFragment
import ui.categories.CategoryPickerFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.views.LoadingStateView
import app.compat.ContextColors
import de.geomobile.tourinfo.R
import app.dialog2.AlertDialogFragment
import app.edit.AddImageDialog
import app.extensions.isFragmentUsable
import app.extensions.textsBuilder
import app.extensions.toApiLocation
import app.image.ImageFullscreenFragment
import app.livedata.CategoryTreeType
import regions.RegionPickerFragment
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import app.log.ViewHelpers
import app.viewmodel.EditOoiViewModel
import app.viewmodel.SocialGroupDetailViewModel
import app.view.inflate.LayoutHolder

/**
 * Implements the picker listeners and Observer<User?> itself, so the pickers and the user LiveData
 * call straight back into this fragment.
 */
class SocialGroupEditFragment : EditOoiFragment<SocialGroup, SocialGroup.Builder>(),
        RegionPickerFragment.SelectionListener,
        CategoryPickerFragment.SelectionListener,
        Observer<User?>,
        AddImageDialog.Listener {

    /**
     * Each view stays null until onCreateView finds it, so every use goes through ?. and does
     * nothing before then.
     */
    private var groupImageView: ImageView? = null
    private var editImageButton: FloatingActionButton? = null
    private var titleEditText: EditText? = null
    private var descriptionEditText: EditText? = null
    private var privateRadioButton: RadioButton? = null
    private var publicRadioButton: RadioButton? = null
    private var visibilityContainer: LinearLayout? = null
    private var visibilitySwitch: SwitchCompat? = null
    private var favoriteActivitiesButton: SelectionButton? = null
    private var favoritePlacesButton: SelectionButton? = null
    private var groupMembersButton: SelectionButton? = null
    private var inputContainer: LinearLayout? = null
    private var loadingStateView: LoadingStateView? = null
    /**
     * Set by onChanged when the observed user is non-null and never cleared afterwards;
     * onImagePicked returns false while it is still null.
     */
    private var owner: User? = null

    /**
     * One shared instance, so setVisibilityListeners and clearVisibilityListeners attach and
     * detach the same handler on both radio buttons.
     */
    private val visibilityClickListener = View.OnClickListener { onVisibilityClick(it) }

    override fun getContentLayoutRes(): Int {
        return R.layout.layout_edit_social_group
    }

    override fun createViewModel(): EditOoiViewModel<SocialGroup, SocialGroup.Builder> {
        return ViewModelProvider(this).get(SocialGroupDetailViewModel::class.java)
    }

    override fun isTitleFieldEnabled(): Boolean {
        return false
    }

    override fun isStaticMapEnabled(): Boolean = false

    /**
     * The result key must match the one the user picker sets. The listener is bound to
     * getLifecycleOwner(), so it goes away with that owner.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Get notified when the user picks from the user selector dialog.
        getParentFragmentManager().setFragmentResultListener("user_picker_fragment_selected_user_ids",
                getLifecycleOwner()) { s: String, bundle: Bundle ->
            onSelectedUsersResult(s, bundle)
        }

        // Runs after onCreateView in the fragment lifecycle, so loadingStateView has already been
        // found when observeUser sets it to BUSY.
        observeUser()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null view from the base class ends setup here, which leaves every view field null and
        // no listeners wired.
        val view = super.onCreateView(inflater, container, savedInstanceState)
                ?: return null
        val viewFinder = LayoutHolder(view)

        setupToolbarWithDefaults(viewFinder.find<Toolbar>(R.id.toolbar))

        groupImageView = viewFinder.find(R.id.social_group_image)

        editImageButton = viewFinder.find(R.id.edit_social_group_image_button)
        markInitialized(viewFinder.root())

        titleEditText = viewFinder.find(R.id.social_group_title_edit_text)
        descriptionEditText = viewFinder.find(R.id.social_group_description_edit_text)
        privateRadioButton = viewFinder.find(R.id.private_radio_button)
        publicRadioButton = viewFinder.find(R.id.public_radio_button)
        visibilityContainer = viewFinder.find(R.id.visibility_container)
        visibilitySwitch = viewFinder.find(R.id.visibility_switch)
        loadingStateView = viewFinder.find(R.id.loading_state)
        inputContainer = viewFinder.find(R.id.input_content_container)

        // Each text change writes the whole current title into the builder; the lambda ignores the
        // current group.
        registerTextWatcher(titleEditText, object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                viewModel.applyBuilder { builder: SocialGroup.Builder, _: SocialGroup ->
                    builder.title(s.toString())
                }
            }
        })

        registerTextWatcher(descriptionEditText, object : TextWatcherAdapter() {
            override fun afterTextChanged(s: Editable) {
                // The description is stored as the long text of a texts object built from
                // ooi.texts, with only longText replaced.
                viewModel.applyBuilder { builder: SocialGroup.Builder, ooi: SocialGroup ->
                    builder.texts(ooi.texts.textsBuilder().longText(s.toString()).build())
                }
            }
        })

        // On means the state of the checked radio button, and off means HIDDEN; see
        // onVisibilityToggled.
        visibilitySwitch?.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean -> onVisibilityToggled(buttonView, isChecked) }

        favoriteActivitiesButton = viewFinder.find(R.id.favorite_activities)
        favoriteActivitiesButton?.setOnClickListener { onFavoriteActivitiesClick(it) }

        favoritePlacesButton = viewFinder.find(R.id.favorite_places)
        favoritePlacesButton?.setOnClickListener { onFavoritePlacesClick(it) }

        groupMembersButton = viewFinder.find(R.id.group_members)
        groupMembersButton?.setOnClickListener { onGroupMembersClick(it) }

        // Radio buttons use click listeners, not checked-change listeners, so setting isChecked in
        // code does not call onVisibilityClick.
        setVisibilityListeners()

        return viewFinder.root()
    }

    private fun setVisibilityListeners() {
        publicRadioButton?.setOnClickListener(visibilityClickListener)
        privateRadioButton?.setOnClickListener(visibilityClickListener)
    }

    private fun clearVisibilityListeners() {
        publicRadioButton?.setOnClickListener(null)
        privateRadioButton?.setOnClickListener(null)
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onEditImageClick(view: View) {
        showPictureOptions()
    }

    private fun onVisibilityClick(view: View) {
        onVisibilityOptionSelected(view.id)
    }

    /**
     * Public writes PUBLIC and hides the switch container. Private writes PRIVATE and shows it,
     * whatever position the switch is in; the switch only changes the state when it is toggled. A
     * null id or any other id does nothing.
     */
    private fun onVisibilityOptionSelected(viewId: Int?) {
        when (viewId) {
            R.id.public_radio_button -> {
                viewModel.applyBuilder(PublicVisibilityUpdate)
                selectVisibility(R.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }

            R.id.private_radio_button -> {
                viewModel.applyBuilder(PrivateVisibilityUpdate)
                selectVisibility(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sets both buttons so that exactly one is checked. The listeners are detached before the
     * change and reattached afterwards, so that no click handling runs in between.
     */
    private fun selectVisibility(viewId: Int) {
        clearVisibilityListeners()

        when (viewId) {
            R.id.public_radio_button -> {
                publicRadioButton?.isChecked = true
                privateRadioButton?.isChecked = false
            }

            R.id.private_radio_button -> {
                publicRadioButton?.isChecked = false
                privateRadioButton?.isChecked = true
            }
        }

        setVisibilityListeners()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onVisibilityToggled(buttonView: CompoundButton, isChecked: Boolean) {
        // Example: public checked with the switch turned on gives PUBLIC, and private checked
        // gives PRIVATE. The switch turned off gives HIDDEN, whichever radio button is checked. A
        // null id from getCheckedVisibilityId also falls through to PRIVATE.
        if (isChecked) {
            val viewId = getCheckedVisibilityId()
            if (viewId == R.id.public_radio_button) {
                viewModel.applyBuilder(PublicStateUpdate)
            } else {
                viewModel.applyBuilder(PrivateStateUpdate)
            }
        } else {
            viewModel.applyBuilder(HiddenStateUpdate)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onFavoriteActivitiesClick(view: View) {
        // Opens the category picker on the favored-sports tree and preselects the ids of the
        // group's current activities; the choice returns through onTreesSelected.
        val fragment = CategoryPickerFragment.newArgsBuilder()
                .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.FAVORED_SPORTS)
                .setModuleTitle(getString(R.string.socialGroup_activities))
                .setPreselectedItems(CollectionUtils.asIdSet(CollectionUtils.safe(viewModel.detailed.value?.activities)))
                .build()

        // The transaction is committed only while isFragmentUsable accepts this fragment, and the
        // back stack entry lets Back return to the form.
        if (isFragmentUsable(this)) {
            childFragmentManager.beginTransaction().replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null).commit()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onFavoritePlacesClick(view: View) {
        // The current regions are passed as preselected ids; the choice returns through
        // onRegionsSelected.
        val fragment = RegionPickerFragment.newInstance(CollectionUtils.asIdList(CollectionUtils.safe(viewModel.detailed.value?.regions)))
        if (isFragmentUsable(this)) {
            childFragmentManager.beginTransaction().replace(R.id.fragment_container_sub_module, fragment)
                    .addToBackStack(null).commit()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onGroupMembersClick(view: View) {
        // Passes the ids of existing participants, or an empty list when no group is loaded,
        // together with the string id for already invited users. The selection returns through the
        // fragment result registered in onActivityCreated.
        val fragment = UserPickerFragment.newInstance(
                viewModel.detailed.value?.participants?.map { it.id } ?: emptyList(),
                R.string.socialgroups_already_invited_user)
        if (isFragmentUsable(this)) {
            navigator.show(fragment, null)
        }
    }

    // Handles the user ids returned by the user picker
    @Suppress("UNUSED_PARAMETER")
    private fun onSelectedUsersResult(requestKey: String, result: Bundle) {
        // A missing array is treated as empty, and an empty selection changes nothing.
        val selectedUserIds = result.getStringArray("selected_user_ids") ?: arrayOf()

        if (selectedUserIds.isEmpty()) return

        // Replaces the participant list with the selection instead of merging it with the current
        // participants; each new participant carries only an id.
        viewModel.applyBuilder { builder: SocialGroup.Builder, _: SocialGroup ->
            builder.participants(selectedUserIds.map { SocialGroupParticipant.builder().id(it).build() })
        }

        // Starts the invite only when the repository does not report the loaded group as unsynced.
        // It runs asynchronously with a null callback, so no outcome reaches this fragment.
        val socialGroup = viewModel.detailed.value
        if (socialGroup != null) {
            val isUnsyncedContent =
                    RepositoryManager.instance(context).utils().isUnsyncedContent(socialGroup)
            if (!isUnsyncedContent) {
                RepositoryManager.instance(context).socialGroups
                        .invite(socialGroup.id, selectedUserIds.toList())
                        .async(null)
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onReloadClick(view: View) {
        viewModel.refresh()
    }

    /**
     * Left empty: this screen opens no geometry editor.
     */
    override fun openGeometryEditor() {}

    /**
     * Returns early when there is no group or when the fragment has no context. Otherwise it
     * copies the group into every widget, using setTextIfUnfocused for the two text fields.
     */
    override fun bindOoi(group: SocialGroup?) {
        if (group == null) return
        val context = context ?: return

        group.title?.let {
            LabelTextViews.setTextIfUnfocused(titleEditText, it)
        }

        group.texts?.long?.let {
            LabelTextViews.setTextIfUnfocused(descriptionEditText, it)
        }

        showLoadingState(LoadingStateView.State.IDLE)

        editImageButton?.setImageResource(R.drawable.ic_camera)
        editImageButton?.backgroundTintList = ColorStateList.valueOf(ContextColors.getColor(context, R.color.oa_white))
        // This listener is attached only here, so the image button does nothing until a group has
        // been bound.
        editImageButton?.setOnClickListener { onEditImageClick(it) }

        // The image loads only when the primary image has an id; otherwise the image view keeps
        // what it already shows.
        group.primaryImage?.id?.let { primaryId ->
            groupImageView?.let { imageView ->
                OAGlide.with(this)
                        .load(OAImage.builder(primaryId).build())
                        .placeholder(R.drawable.user_profile_background_default)
                        .into(imageView)
                ViewHelpers.fitImageToScreenHeight(imageView)
            }
        }

        // PUBLIC checks public and hides the switch. PRIVATE checks private with the switch on,
        // and HIDDEN checks private with the switch off. When setting isChecked changes the
        // switch, onVisibilityToggled fires and writes an equivalent state back. Any other state
        // leaves the widgets unchanged.
        when (group.groupState) {
            GroupState.PUBLIC -> {
                selectVisibility(R.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }

            GroupState.PRIVATE -> {
                selectVisibility(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = true
            }

            GroupState.HIDDEN -> {
                selectVisibility(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = false
            }

            else -> {}
        }

        // The subtexts are titles joined by ", ", taken through the getCategoryTitle and
        // getRegionTitle method references.
        favoriteActivitiesButton
                ?.setSubText(UriBuilder.joinTokens(", ", group.activities, ::getCategoryTitle))
        favoritePlacesButton
                ?.setSubText(UriBuilder.joinTokens(", ", group.regions, ::getRegionTitle))

        // Picks the string by count and fills in the {0} placeholder. For example, 0 uses
        // members0, 1 uses members1, and 5 uses membersN with "5" put in.
        val participantsNumberTextResource = when (group.participants.size) {
            0 -> context.getString(R.string.socialGroup_members0).replace("{0}", group.participants.size.toString())
            1 -> context.getString(R.string.socialGroup_members1).replace("{0}", group.participants.size.toString())
            else -> context.getString(R.string.socialGroup_membersN).replace("{0}", group.participants.size.toString())
        }
        groupMembersButton?.setSubText(participantsNumberTextResource)
    }

    private fun observeUser() {
        loadingStateView?.state = LoadingStateView.State.BUSY

        // If the view model is not a SocialGroupDetailViewModel, no user is observed and the
        // loading view stays BUSY.
        val detailViewModel = (viewModel as? SocialGroupDetailViewModel) ?: return

        // Observes with getLifecycleOwner(), so onChanged stops being called when that owner is
        // destroyed.
        detailViewModel.getUser().observe(getLifecycleOwner(), this)
    }

    /**
     * A null user shows an error with a reload action that calls viewModel.refresh; owner keeps
     * any earlier non-null value.
     */
    override fun onChanged(value: User?) {
        if (value != null) {
            loadingStateView?.state = LoadingStateView.State.IDLE
            inputContainer?.visibility = View.VISIBLE
            owner = value
        } else {
            loadingStateView?.state = LoadingStateView.State.ERRONEOUS
            loadingStateView?.setMessage(getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener { onReloadClick(it) }
        }
    }

    private fun getCategoryTitle(category: Category): String? {
        return category.title
    }

    private fun getRegionTitle(region: RelatedRegion): String? {
        return region.title
    }

    /**
     * Copies the selected trees into a new List<Category> that replaces the group's activities.
     */
    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        viewModel.applyBuilder { builder: SocialGroup.Builder, _: SocialGroup ->
            builder.activities(ArrayList<Category>(selectedCategories))
        }
    }

    override fun onRegionsSelected(picker: RegionPickerFragment, selectedRegions: List<OoiDetailed>?) {
        // A null selection is ignored, while an empty one clears the regions when the group
        // currently has some.
        if (selectedRegions == null) return

        val newSelection = CollectionUtils.asIdSet(selectedRegions)
        val currentSelection = CollectionUtils.asIdSet(viewModel.detailed.value?.regions)

        // Compares id sets, so the same picks in another order write nothing.
        if (newSelection != currentSelection) {
            val newRegions = mutableListOf<RelatedRegion>()

            for (region in selectedRegions) {
                // Keeps only Region instances and drops other OoiDetailed entries, so the written
                // list can be shorter than the selection.
                if (region is Region) {
                    val relatedRegion = RelatedRegion.builder()
                            .title(region.title)
                            .id(region.id)
                            .build()
                    newRegions.add(relatedRegion)
                }
            }

            viewModel.applyBuilder { builder: SocialGroup.Builder, _: SocialGroup ->
                builder.regions(newRegions)
            }
        }
    }

    override fun onButtonClick(dialog: AlertDialogFragment, buttonId: Int) {
        // Handles only item clicks from the picture dialog; other dialogs and negative button ids
        // go to the base class. The indexes follow dialogItems in showPictureOptions: 0 view, 1
        // change, 2 edit, 3 remove.
        if (CHANGE_PICTURE_DIALOG_TAG == dialog.tag && buttonId > -1) {
            // An IllegalArgumentException from any branch is printed, and the dialog is still
            // dismissed afterwards.
            try {
                when (buttonId) {
                    0 -> {
                        val image = Image.builder().id(viewModel.detailed.value?.primaryImage?.id).build()
                        // Opens the fullscreen viewer on a one-element list at index 0.
                        navigator.show(ImageFullscreenFragment.newInstance(CollectionUtils.wrap(image), 0, true, true), null)
                    }
                    1 -> pickImage()
                    2 -> {
                        viewModel.detailed.value?.let {
                            val image = Image.builder().id(it.primaryImage.id).build()
                            val fragment = EditImageFragment.newInstanceForImage(image, false, true)

                            if (isFragmentUsable(this)) {
                                childFragmentManager.beginTransaction().replace(R.id.fragment_container_sub_module, fragment)
                                        .addToBackStack(null).commit()
                            }
                        }
                    }
                    3 -> {
                        val image = Image.builder().id(viewModel.detailed.value?.primaryImage?.id).build()
                        // Removes the image using an Image built from nothing but the primary
                        // image id.
                        viewModel.removeImage(image)
                    }
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            dialog.dismiss()
        } else {
            super.onButtonClick(dialog, buttonId)
        }
    }

    /**
     * With a primary image, a four-item chooser is shown. Without one, the image picker opens
     * directly.
     */
    private fun showPictureOptions() {
        val group = viewModel.detailed.value

        if (group?.primaryImage != null) {
            val dialogItems = listOf(getString(R.string.view), getString(R.string.profile_changeProfileImage),
                    getString(R.string.edit_image), getString(R.string.remove_image))

            val confirmationDialog = AlertDialogFragment.FACTORY.newBuilder()
                    .setPositiveButton(getString(R.string.edit_image))
                    .setNeutralButton(getString(R.string.cancel))
                    .setItems(dialogItems)
                    .setCancelableOnTouchOutside(true)
                    .setAutoDismissOnSingleChoice(true)
                    .build()
            showDialog(confirmationDialog, CHANGE_PICTURE_DIALOG_TAG)
        } else {
            pickImage()
        }
    }

    override fun onImagePicked(fragment: AddImageDialog, imageUri: Uri, location: Location?): Boolean {
        // Returns false until the owner user has been observed, because the new image takes its
        // author and source from that user.
        val author = owner ?: return false

        // Remove the current images before the new primary image is added
        viewModel.detailed.value?.images?.forEach {
            viewModel.removeImage(it)
        }

        // Looks up the primary image among the images by id and removes it only when it is found
        // there.
        viewModel.detailed.value?.primaryImage?.let {
            val image = viewModel.detailed.value?.images?.let { images ->
                RepositoryManager.instance(context).utils().getObjectByIdIfContained(it, images)
            }

            if (image != null) {
                viewModel.removeImage(image)
            }
        }

        // resolveImage passes back the resolved image or null, and null adds nothing.
        viewModel.resolveImage(imageUri.toString()) { resolvedImage ->
            val image = resolvedImage ?: return@resolveImage

            // Adds the picked location, the owner's author and source, and the IS_PRIMARY relation
            // before the image is added.
            val finalImage = image.newBuilder()
                    .point(location?.toApiLocation())
                    .meta(Meta.builder().author(author.meta?.author).source(author.meta?.source).build())
                    .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .build()
            viewModel.addImage(finalImage)
        }

        return true
    }

    override fun onImagesSelected(fragment: AddImageDialog, selectedImages: List<Image>) {
        // Only the first selected image is used and marked IS_PRIMARY; any further selections are
        // ignored.
        if (selectedImages.isEmpty()) {
            return
        }

        // Remove the current images before the new primary image is added
        viewModel.detailed.value?.images?.forEach {
            viewModel.removeImage(it)
        }

        viewModel.detailed.value?.primaryImage?.let {
            val image = viewModel.detailed.value?.images?.let { images ->
                RepositoryManager.instance(context).utils().getObjectByIdIfContained(it, images)
            }

            if (image != null) {
                viewModel.removeImage(image)
            }
        }

        val finalImage = selectedImages[0].newBuilder()
                .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                .build()
        viewModel.addImage(finalImage)
    }

    /**
     * Returns the id of the checked radio button, with public checked first, or null when neither
     * is checked.
     */
    private fun getCheckedVisibilityId(): Int? {
        return when {
            publicRadioButton?.isChecked == true -> publicRadioButton?.id

            privateRadioButton?.isChecked == true -> privateRadioButton?.id

            else -> null
        }
    }

    private fun pickImage() {
        val addImageDialog = AddImageDialog.newInstance()
        showDialog(addImageDialog, "image_picker")
    }

    companion object {
        @JvmStatic
        fun newInstance(ooiId: String? = null): SocialGroupEditFragment {
            val arguments = Bundle()
            val titleId = if (null != ooiId) R.string.socialgroup else R.string.socialGroup_create

            arguments.putInt("module_title_id", titleId)

            if (null != ooiId) {
                arguments.putString("ooi_id", ooiId)
            }

            return SocialGroupEditFragment().apply {
                this.arguments = arguments
            }
        }

        /**
         * Used as the tag in showPictureOptions and matched against in onButtonClick.
         */
        private const val CHANGE_PICTURE_DIALOG_TAG = "change_picture_dialog"
    }
}
