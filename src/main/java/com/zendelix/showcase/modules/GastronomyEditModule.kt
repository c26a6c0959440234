/*
 * Edits a gastronomy entry through a text field, a category button and a publish switch, all
 * backed by the shared edit view model. User changes go into the view model as builder updates,
 * and bindOoi writes each loaded or updated entry back into the views. When an entry has no point
 * and no valid draft, the first bind shows a busy state and opens the geometry picker once; the
 * picked point comes back through onGeometryPicked. The forwarding flag is saved with the instance
 * state, so a recreated fragment does not open the picker again.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import androidx.lifecycle.ViewModelProvider
import ui.categories.CategoryPickerFragment
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ApiLocation
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R
import app.extensions.textsBuilder
import app.view.inflate.LayoutHolder
import app.livedata.CategoryTreeType
import app.log.TextWatcherAdapter
import app.log.setTextIfUnfocused
import app.viewmodel.EditOoiViewModel
import app.viewmodel.GastronomyViewModel

class GastronomyEditModule : EditOoiFragment<Gastronomy, Gastronomy.Builder>(),
    GeometryPickerFragment.PickerCallback, CategoryPickerFragment.SelectionListener {

    private var editText: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var publishSwitch: Switch? = null

    /**
     * Starts true and is set false once bindOoi has forwarded to the geometry picker; kept across
     * recreation under "forward_to_geometry_picker".
     */
    private var forwardToGeometryPicker = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state, as on first creation, it defaults to true so that a new entry
        // without a point is sent to the picker.
        forwardToGeometryPicker = savedInstanceState?.getBoolean("forward_to_geometry_picker") ?: true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(view)

        rightButton?.visibility = View.GONE

        editText = layoutHolder.findView(R.id.edit_text_gastronomy)
        registerTextWatcher(editText, object : TextWatcherAdapter() {
            override fun onEditableChanged(editable: Editable) {
                // The whole edited string becomes both the long text and the teaser text, so the
                // two never differ after an edit here.
                viewModel.update { currentData ->
                    texts(currentData.texts.textsBuilder().longText(editable.toString()).build())
                        .teaserText(editable.toString())
                }
            }
        })

        categoryButton = layoutHolder.findView(R.id.button_gastronomy_category)
        categoryButton?.setOnClickListener { onCategoryClick(it) }

        publishSwitch = layoutHolder.findView(R.id.switch_publish)
        registerCompoundListener(publishSwitch, createPublishSwitchListener())

        // With the dms__enabled flag off, publishing is not offered, so the switch and the
        // community header are hidden.
        if (!resources.getBoolean(R.bool.dms__enabled)) {
            publishSwitch?.visibility = View.GONE
            layoutHolder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        return layoutHolder.root
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("forward_to_geometry_picker", forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }

    override fun getDeleteConfirmRes(): Int {
        return R.string.alert_delete_text
    }

    override fun getContentLayoutRes(): Int {
        return R.layout.layout_edit_gastronomy
    }

    override fun getResetMessageRes(): Int {
        return R.string.alert_reset_generic
    }

    override fun bindOoi(gastronomy: Gastronomy?) {
        if (gastronomy == null) {
            return
        }

        // Example: a new entry with a null point, no valid draft and the flag still true gives
        // true; after forwarding the flag is false, so later binds skip this.
        val hasLoadingState = gastronomy.point == null && !viewModel.hasValidDraft() && forwardToGeometryPicker
        if (hasLoadingState) {
            // No point yet: show busy state and forward to the geometry picker
            showLoadingState(LoadingStateView.State.BUSY)
        }

        editText?.setTextIfUnfocused(gastronomy.texts?.long)

        categoryButton?.setSubText(gastronomy.category?.title)

        // A null meta or any workflow state other than PUBLISHED leaves the switch unchecked.
        publishSwitch?.isChecked = gastronomy.meta?.workflow == Meta.WorkflowState.PUBLISHED
        // For content the user does not own, the switch is enabled only if the PUBLISH permission
        // is present, and a null meta or permission set disables it; for owned content this bind
        // leaves the enabled state as it is.
        if (resources.getBoolean(R.bool.dms__enabled)
            && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(gastronomy)
        ) {
            publishSwitch?.isEnabled = gastronomy.meta?.permissions?.contains(Permission.PUBLISH) == true
        }

        if (hasLoadingState) {
            // The flag is cleared before the editor opens, so the rebind caused by the picked
            // point does not open the picker a second time.
            forwardToGeometryPicker = false
            openGeometryEditor()
        }
    }

    override fun createViewModel(): EditOoiViewModel<Gastronomy, Gastronomy.Builder> =
        ViewModelProvider(this).get(GastronomyViewModel::class.java)

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        viewModel.update {
            // Only the point of the returned GeoJson is stored, because the picker is opened in
            // POINT mode.
            point(geoJson.point)
        }
    }

    override fun openGeometryEditor() {
        // Nothing opens until a detailed entry has loaded.
        val gastronomy = viewModel.detailed.value ?: return
        // The current point, which may be null, is passed so that the picker can start from it.
        val fragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, gastronomy.point)
        @Suppress("DEPRECATION")
        fragment.setTargetFragment(this, 0)
        navigator().showModule(fragment, null)
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // A selection is applied only when it holds exactly one tree; an empty list or several
        // trees leave the category unchanged.
        if (selectedCategories.size == 1) {
            viewModel.update {
                category(selectedCategories[0])
            }
        }
    }

    private fun onCategoryClick(view: View) {
        val builder = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.GASTRONOMY_TREE)
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)
        // If the entry already has a category, its id is preselected in the picker.
        viewModel.detailed.value?.apply {
            category?.apply {
                builder.setPreselectedItems(CollectionUtils.wrapInSet(id))
            }
        }
        showSubModule(builder.build())
    }

    override fun updatePermissions(permissions: Set<Permission>) {
        super.updatePermissions(permissions)
        // After the base handling, the switch's enabled state follows the new permission set.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    companion object {

        @JvmStatic
        @JvmOverloads
        fun newInstance(ooiId: String? = null, location: ApiLocation? = null): GastronomyEditModule {
            val args = Bundle()
                .apply {
                    // An existing id gets the poi title; a missing id means a new entry and gets
                    // the poi_create title.
                    putInt("module_title_id", if (ooiId != null) R.string.poi else R.string.poi_create)
                    if (ooiId != null) {
                        putString("ooi_id", ooiId)
                    }
                    if (location != null) {
                        // The location is nested under "initial_args" with the key "location", not
                        // placed at the top level of the arguments.
                        putBundle("initial_args", BundleUtils.put(Bundle(), "location", location))
                    }
                }
            val fragment = GastronomyEditModule()
            fragment.arguments = args
            return fragment
        }
    }
}
