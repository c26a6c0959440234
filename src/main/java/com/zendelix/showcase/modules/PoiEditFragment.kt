/*
 * Edits one point of interest inside the generic edit screen. It inflates the content layout and
 * wires a text field, a category button and two switches so that user edits reach the view model.
 * It then binds the view model's current Poi back into those views. On the first edit of a poi
 * that has no point and no valid draft, it shows a busy state and opens the geometry picker once,
 * and it remembers across recreation that it already did so. Picked geometry and a single picked
 * category return through the two callback interfaces and are written into the builder with
 * update.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch

import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider

import ui.categories.CategoryPickerFragment
import de.geomobile.tourinfo.R
import app.extensions.textsBuilder
import app.view.inflate.LayoutHolder
import app.livedata.CategoryTreeType
import com.bumptech.glide.request.target.CustomTarget
import app.log.ColorUtils
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import com.bumptech.glide.request.transition.Transition
import app.viewmodel.EditOoiViewModel
import app.viewmodel.PoiEditViewModel

import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Poi
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.views.LoadingStateView

class PoiEditFragment : EditOoiFragment<Poi, Poi.Builder>(), GeometryPickerFragment.PickerCallback,
    CategoryPickerFragment.SelectionListener {

    private var poiText: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: Switch? = null
    private var showOnMapSwitch: SwitchCompat? = null

    /**
     * Stays true until the geometry picker has been opened automatically once. It is saved in
     * onSaveInstanceState and restored in onCreate, so a recreated fragment does not open the
     * picker a second time.
     */
    private var forwardToGeometryPicker: Boolean = true

    override fun getContentLayoutRes(): Int = R.layout.layout_edit_poi

    override fun getResetMessageRes(): Int = R.string.alert_reset_generic

    override fun getDeleteConfirmRes(): Int = R.string.alert_delete_text

    override fun createViewModel(): EditOoiViewModel<Poi, Poi.Builder> {
        return ViewModelProvider(this).get(PoiEditViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null bundle or a missing key both give true, so a fresh fragment may still auto-open
        // the picker.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class inflates the view, and a null result is passed straight through.
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null

        val holder = LayoutHolder(view)

        rightButton?.visibility = View.GONE

        // Poi text

        poiText = holder.findView(R.id.edit_text_poi)
        registerTextWatcher(poiText, object : TextWatcherAdapter() {
            override fun onAfterTextChanged(editable: Editable) {
                // The long text and the teaser text both receive the same field content, so the
                // teaser always mirrors the long text.
                viewModel.update { currentData ->
                    texts(currentData.texts.textsBuilder()
                        .longText(editable.toString())
                        .build())
                        .teaserText(editable.toString())
                }
            }
        })

        // Poi category

        categoryButton = holder.findView(R.id.button_poi_category)
        categoryButton?.setOnClickListener(this::onCategoryButtonClick)

        // Publish and show on map flags

        publishSwitch = holder.findView(R.id.switch_publish)
        registerCompoundListener(publishSwitch, createPublishSwitchListener())

        showOnMapSwitch = holder.findView(R.id.switch_show_on_map)
        // The checked state is set before the listener is attached, so this initial value is not
        // written back into the view model.
        showOnMapSwitch?.isChecked = viewModel.savesToMyMap
        showOnMapSwitch?.setOnCheckedChangeListener(this::onShowOnMapChanged)

        // With this flag off, the publish switch and the community header are hidden. bindOoi also
        // skips its ownership check in that case.
        if (!resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            holder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return holder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The key must match the one read in onCreate.
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun bindOoi(poi: Poi?) {
        if (poi == null) {
            return
        }

        // All three conditions must hold. For example, a new poi with a null point, no valid draft
        // and the flag still true shows the busy state, and at the end it clears the flag and
        // opens the picker. A later bind with the point still null does not reopen the picker.
        val showPickerOnFirstEdit =
            poi.point == null && !viewModel.hasValidDraft() && forwardToGeometryPicker

        if (showPickerOnFirstEdit) {
            showLoadingState(LoadingStateView.State.BUSY)
        }

        // Text

        LabelTextViews.setTextIfUnfocused(poiText, poi.texts?.long)

        // Category

        categoryButton?.setSubText(poi.category?.title)

        val icon = poi.category?.icon
        // The parsed color is applied together with the loaded drawable once the icon arrives.
        val color = ColorUtils.parseColor(icon?.color)

        val iconId = icon?.id
        if (iconId != null) {
            // The image loads asynchronously and only sets the button icon when ready. Nothing is
            // changed on the button when the load is cleared.
            OAGlide.with(this).load(OAImage.builder(iconId).build()).into(object : CustomTarget<Drawable>() {
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    categoryButton?.setIconDrawable(resource, color)
                }
            })
        }

        // Publish switch; for content of others it is enabled only with publish permission

        publishSwitch?.isChecked = poi.meta?.workflow == Meta.WorkflowState.PUBLISHED

        // Only content owned by someone else is limited here, and a missing meta or permission set
        // disables the switch. Owned content keeps the switch's current enabled state.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            val isOwnedContent = RepositoryManager.instance(requireContext()).utils().isOwnedContent(poi)

            if (!isOwnedContent) {
                publishSwitch?.isEnabled = poi.meta?.permissions?.contains(Permission.PUBLISH) ?: false
            }
        }

        // Trigger GeometryPicker on first usage
        if (showPickerOnFirstEdit) {
            // The flag is cleared before navigating, so further binds while the picker is shown do
            // not open it again.
            forwardToGeometryPicker = false
            openGeometryEditor()
        }
    }

    // Permissions

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)

        // This overrides the enabled state from the permission set alone, whether the content is
        // owned or not.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    private fun onCategoryButtonClick(view: View) {
        // Single select with auto close, so onTreesSelected normally receives one category from
        // the POI tree.
        val args = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.POI_TREE)
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)

        // The current category id, if any, is preselected in the picker.
        viewModel.detailed.value?.category?.let {
            args.setPreselectedItems(CollectionUtils.wrapInSet(it.id))
        }

        val fragment = args.build()
        showSubModule(fragment)
    }

    private fun onShowOnMapChanged(button: CompoundButton, checked: Boolean) {
        viewModel.savesToMyMap = checked
    }

    // Geometry

    override fun openGeometryEditor() {
        // Nothing opens until the view model holds a poi.
        val poi = viewModel.detailed.value ?: return

        val fragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, poi.point)
        // This fragment is set as the picker's target, and it implements PickerCallback to receive
        // onGeometryPicked.
        fragment.setTargetFragment(this, 0)
        navigator().showModule(fragment, null)
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // The picked point replaces the poi's point in the builder.
        viewModel.update { point(geoJson.point) }
    }

    // Category Picker

    override fun onTreesSelected(selectedCategories: MutableList<CategoryTree>) {
        // Only exactly one selection is applied. An empty list or several categories leave the
        // category unchanged.
        if (selectedCategories.size == 1) {
            viewModel.update { category(selectedCategories[0]) }
        }
    }

    companion object {

        @JvmStatic
        fun createForOoi(ooiId: String?): PoiEditFragment {
            // Editing an existing poi needs no initial location.
            return create(ooiId)
        }

        @JvmStatic
        fun create(ooiId: String? = null, location: ApiLocation? = null): PoiEditFragment {
            val args = Bundle()
            // The title shows the edit string when an id is given and the create string otherwise.
            args.putInt("module_title_id",
                if (ooiId != null) R.string.poi else R.string.poi_create)
            if (ooiId != null) {
                args.putString("ooi_id", ooiId)
            }
            // The location is nested in its own bundle under "location", inside the "initial_args"
            // entry.
            if (location != null) {
                args.putBundle(
                    "initial_args",
                    BundleUtils.put(Bundle(), "location", location)
                )
            }

            val fragment = PoiEditFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
