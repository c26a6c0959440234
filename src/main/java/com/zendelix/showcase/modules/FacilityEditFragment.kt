/*
 * Provides the edit screen for a facility and connects its form widgets and sub-module pickers to
 * a FacilityViewModel. Text edits, picker results and document actions arrive through the listener
 * callbacks, and each one becomes a builder change passed to viewModel.update. The base class then
 * hands the rebuilt object back to bindOoi, which refreshes the text field, the buttons and the
 * documents child fragment. One flag, kept across recreation in the saved state, makes the
 * geometry picker open by itself at most once, and only for an object that has no point and no
 * valid draft.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import ui.categories.CategoryPickerFragment
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import app.common.DocumentViewerDialogFragment
import app.edit.EditDocumentsFragment
import app.edit.EditDocumentsFragment.DocumentAction
import app.edit.EditSignpostFragment
import app.edit.EditSignpostFragment.PoleComponent
import app.edit.EditSignpostFragment.PoleMeasure
import app.edit.FacilityDetailsFragment
import app.edit.TourSection
import app.extensions.isFragmentUsable
import app.extensions.observeOnce
import app.extensions.poleBuilder
import app.extensions.signpostInfoBuilder
import app.extensions.textsBuilder
import app.view.inflate.LayoutHolder
import app.livedata.CategoryTreeType
import app.picker.TreePickerModuleFragment
import app.log.ColorUtils
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import app.viewmodel.EditOoiViewModel
import app.viewmodel.FacilityViewModel
import app.viewmodel.UserProfileViewModel
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.utils.CollectionUtils
import de.geomobile.tourinfo.R

/**
 * Acts as the target of six picker and editor listener interfaces. Each callback maps its result
 * onto one Facility.Builder setter, so the view model holds the only copy of the edited state.
 */
class FacilityEditFragment
    : EditOoiFragment<Facility, Facility.Builder>(),
      GeometryPickerFragment.PickerCallback,
      CategoryPickerFragment.SelectionListener,
      FacilityDetailsFragment.Listener,
      EditSignpostFragment.SelectionCallback,
      TreePickerModuleFragment.SelectionListener,
      EditDocumentsFragment.Listener {

    // The view fields are nullable because they are set in onCreateView. bindOoi uses safe calls
    // on them, so a layout that lacks one of the views is tolerated.
    private var locationNumberEditText: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var signpostLayout: SelectionButton? = null
    private var responsiblesButton: SelectionButton? = null
    // This child fragment is either restored by tag or created in onCreateView, and it receives
    // the document list on every bind.
    private var documentsFragment: EditDocumentsFragment? = null

    /** Whether the geometry picker should be automatically opened *after* binding the object from the VM. */
    private var forwardToGeometryPicker = true


    /* ktlint-disable no-multi-spaces */
    override fun getContentLayoutRes() = R.layout.layout_edit_facility
    override fun getDeleteConfirmRes() = R.string.alert_delete_facility_text
    override fun getSaveMessageRes() = R.string.alert_facility_success_text
    /* ktlint-enable no-multi-spaces */


    /**
     * Creates or finds the view model.
     */
    override fun createViewModel(): EditOoiViewModel<Facility, Facility.Builder> {
        // ViewModelProvider(this) scopes the view model to this fragment, so recreating the
        // fragment returns the same instance and keeps the draft edits.
        return ViewModelProvider(this).get(FacilityViewModel::class.java)
    }


    override fun onSaveInstanceState(outState: Bundle)  {
        // The flag is saved here so that, after the picker has been shown once, a rotation does
        // not open it again.
        outState.putBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)
        super.onSaveInstanceState(outState)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no saved state this defaults to true, so a freshly created screen may still
        // auto-open the picker.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(KEY_FORWARD_TO_GEOMETRY_PICKER) ?: true
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val layoutHolder = LayoutHolder(rootView)

        rightButton?.visibility = View.GONE

        // LengthFilter stops input at 200 characters, and the counter below repeats the same
        // limit, so the two numbers must change together.
        locationNumberEditText = layoutHolder.findEditText(R.id.edit_text_facility_location_number)?.apply {
            filters = arrayOf(InputFilter.LengthFilter(200))
        }

        (layoutHolder.findView<FloatingLabelLayout>(R.id.edit_text_facility_location_number))?.apply {
            isCounterEnabled = true
            counterMaxLength = 200
        }

        // Each keystroke pushes the whole current text into the builder. bindOoi writes the value
        // back through LabelTextViews.setTextIfUnfocused.
        registerTextWatcher(locationNumberEditText, object : TextWatcherAdapter() {
            override fun onAfterTextChanged(s: Editable) {
                viewModel.update { locationNumber(s.toString()) }
            }
        })

        // Category.
        categoryButton = (layoutHolder.findView<SelectionButton>(R.id.button_facility_category))?.apply {
            setOnClickListener { onCategoryClick(it) }
        }

        // Details.
        (layoutHolder.findView<SelectionButton>(R.id.button_facility_details))?.apply {
            // The subtext is a fixed label list; with the default separator it reads as the two
            // strings joined by ", ".
            setSubText(
                arrayOf(getString(R.string.description), getString(R.string.activities)).joinToString(),
            )
            setOnClickListener { onDetailsClick(it) }
        }

        // Signpost.
        signpostLayout = (layoutHolder.findView<SelectionButton>(R.id.button_facility_signpost))?.apply {
            setOnClickListener { onSignpostClick(it) }
        }

        // Responsibles.
        responsiblesButton = (layoutHolder.findView<SelectionButton>(R.id.btn_responsibles))?.apply {
            setStartImage(R.drawable.ic_user_24dp)
        }
        responsiblesButton?.setOnClickListener { onResponsiblesClick(it) }

        // Documents.
        documentsFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDIT_DOCUMENTS) as? EditDocumentsFragment
        if (isFragmentUsable() && documentsFragment == null && layoutHolder.findView<View>(R.id.edit_documents_fragment_container) != null) {
            val editDocumentsFragment = EditDocumentsFragment.newInstance(getString(R.string.document))
            documentsFragment = editDocumentsFragment

            if (editDocumentsFragment != null) {
                childFragmentManager.beginTransaction()
                    .replace(R.id.edit_documents_fragment_container, editDocumentsFragment, FRAGMENT_TAG_EDIT_DOCUMENTS)
                    .commit()
            }
        }

        return layoutHolder.root
    }


    // A null object is ignored, and the views keep whatever they last showed.
    override fun bindOoi(ooi: Facility?) {
        if (ooi == null) {
            return
        }

        // This is computed before any view is touched. For example, a new facility with point ==
        // null, no valid draft and the flag still true gives true. After the flag has been
        // cleared, or restored as false, it gives false.
        val shouldForwardToGeometryPicker =
            ooi.point == null &&
            !viewModel.hasValidDraft() &&
            forwardToGeometryPicker

        LabelTextViews.setTextIfUnfocused(locationNumberEditText, ooi.locationNumber)

        categoryButton?.setSubText(ooi.category?.title)
        val iconInfo = ooi.category?.icon
        // The colour is parsed now and captured by the image callback, which is applied together
        // with the drawable.
        val iconValue = ColorUtils.parseColor(iconInfo?.color)
        // The icon loads asynchronously. The callback reads categoryButton when the image arrives,
        // not when the request starts, and does nothing if the field is null by then.
        iconInfo?.id?.let { iconId ->
            OAGlide.with(this)
                .load(OAImage.builder(iconId).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(drawable: Drawable,
                            transition: Transition<in Drawable>?) {
                        val button = categoryButton
                        if (button != null) {
                            button.setImage(drawable, iconValue)
                        }
                    }
                })
        }

        // The signpost button is shown only when the category id equals this exact literal. A
        // missing category hides it.
        signpostLayout?.isVisible = ooi.category?.id == "4501"

        // Mind the order.
        if (shouldForwardToGeometryPicker) {
            // The flag is cleared before the editor opens, so any later bindOoi call finds it
            // false and the picker is not opened a second time.
            forwardToGeometryPicker = false
            openGeometryEditor()
        }

        // Responsible names are joined with ", ". A null list leaves the subtext null.
        responsiblesButton?.setSubText(
            ooi.responsiblePersons?.let { list -> list.joinToString { it.title } },
        )

        documentsFragment?.loadDocuments(ooi.documents)
    }


    // The picker is set to single selection with auto-close, and it offers the current category as
    // preselected when one exists.
    private fun onCategoryClick(@Suppress("UNUSED_PARAMETER") view: View) {
        val categoryChooser = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.FACILITY_TREE)
            .setModuleTitle(resources.getString(R.string.choose_category))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)
            .apply {
                // Preselection happens only when the detailed object is loaded and has a category.
                // Otherwise the picker opens with nothing selected.
                viewModel.detailed.value?.let {
                    it.category?.let { category ->
                        setPreselectedItems(CollectionUtils.wrapInSet(category.id))
                    }
                }
            }
            .build()

        showSubModule(categoryChooser)
    }


    private fun onDetailsClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // Before the detailed object has loaded, the click does nothing.
        viewModel.detailed.value?.let { showSubModule(FacilityDetailsFragment.fromFacility(it)) }
    }


    private fun onSignpostClick(@Suppress("UNUSED_PARAMETER") view: View) {
        viewModel.detailed.value?.let { showSubModule(EditSignpostFragment.newInstance(it)) }
    }


    private fun onResponsiblesClick(@Suppress("UNUSED_PARAMETER") view: View) {
        // The method stops early when isFragmentUsable() is false, so no transaction is started in
        // that state.
        if (!isFragmentUsable()) {
            return
        }

        hideKeyboard()

        // These are the ids of the current responsibles, with null ids dropped. A null list passes
        // null as the preselection.
        val persons = viewModel.detailed.value?.responsiblePersons
            ?.mapNotNull { it.id }
            ?.toSet()

        val personChooser = TreePickerModuleFragment.newBuilder()
            .setTitle(resources.getString(R.string.assigned_persons))
            .setShowAssumeButton(true)
            .setSingleSelect(false)
            .setPreselectedItems(persons)
            .build()

        // Unlike the other sub-modules, which use showSubModule, this picker replaces the
        // sub-module container directly and is added to the back stack, so Back returns to the
        // form.
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, personChooser)
            .addToBackStack(null)
            .commit()
    }


    // The method needs the loaded object. Its current point is passed so the picker starts at the
    // existing location, and the target fragment is what the result is delivered to.
    override fun openGeometryEditor() {
        val ooi = viewModel.detailed.value ?: return
        val fragment = GeometryPickerFragment.create(GeometryPickerFragment.PickerType.POINT, ooi.point)
        fragment.setTargetFragment(this, 0 /*targetRequestCode*/)
        hostApi.startWithTransitions(fragment, null /*tag*/)
    }


    //----------------------------------------------------------------------------------------------
    // Callbacks
    //----------------------------------------------------------------------------------------------


    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // The picked geometry's point replaces the stored point. Other fields are left unchanged.
        viewModel.update { point(geoJson.point) }
    }


    override fun onPdfPicked(fragment: EditDocumentsFragment, uri: Uri) {
        // Documents can be stored only through FacilityViewModel, so any other view model type
        // makes this a no-op.
        val detailed = viewModel as? FacilityViewModel ?: return

        // observeOnce waits for the current user, then saves the document with that user's meta.
        UserProfileViewModel.userFor(this).observeOnce(viewLifecycleOwner) { user ->
            saveDocumentFromUri(detailed, uri, user)
        }
    }


    override fun onDocumentAction(
        fragment: EditDocumentsFragment,
        documentId: String,
        action: DocumentAction,
    ) {
        // All three lookups must succeed. An unknown document id, a missing object or a different
        // view model type does nothing.
        val facility = viewModel.detailed.value ?: return
        val detailed = viewModel as? FacilityViewModel ?: return
        val document = facility.documents?.firstOrNull { it.id == documentId } ?: return

        when (action) {
            DocumentAction.VIEW -> showDialog(DocumentViewerDialogFragment.newInstance(document), "pdf_dialog_fragment")
            DocumentAction.REMOVE -> detailed.removeDocument(document)
        }
    }


    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Only exactly one selection is applied. An empty or multiple selection leaves the
        // category unchanged.
        if (selectedCategories.size == 1) {
            viewModel.update { category(selectedCategories[0]) }
        }
    }


    override fun onActivitiesChanged(activities: List<Category>) {
        viewModel.update { this.activities(activities) }
    }


    override fun onSelectionChanged(responsibles: List<UserSnippet>) {
        viewModel.update { responsiblePersons(responsibles) }
    }


    override fun onPlatformDataSelected(key: PoleComponent, dataObject: PlatformDataObject?) {
        // Each branch rebuilds signpostInfo, and for pole fields also the pole, from the existing
        // values through the builder extensions. That way only the chosen field changes and the
        // rest is kept. A null dataObject is passed through as is, and any other component leaves
        // the data untouched.
        viewModel.update { data ->
            when (key) {
                PoleComponent.POLE -> signpostInfo(
                    data.signpostInfo.signpostInfoBuilder()
                        .pole(
                            data.signpostInfo?.pole.poleBuilder()
                                .poleType(dataObject)
                                .build(),
                        )
                        .build(),
                )

                PoleComponent.MOUNTING -> signpostInfo(
                    data.signpostInfo.signpostInfoBuilder()
                        .pole(
                            data.signpostInfo?.pole.poleBuilder()
                                .mountingType(dataObject)
                                .build(),
                        )
                        .build(),
                )

                PoleComponent.FOOTING -> signpostInfo(
                    data.signpostInfo.signpostInfoBuilder()
                        .pole(
                            data.signpostInfo?.pole.poleBuilder()
                                .footingType(dataObject)
                                .build(),
                        )
                        .build(),
                )

                PoleComponent.REACHABILITY -> signpostInfo(
                    data.signpostInfo.signpostInfoBuilder()
                        .reachabilityType(dataObject)
                        .build(),
                )

                else -> Unit
            }
        }
    }


    override fun onLengthSelected(measure: PoleMeasure, length: Int?) {
        viewModel.update { data ->
            when (measure) {
                // A null length is stored as 0. The same applies to the diameter below.
                PoleMeasure.LENGTH -> signpostInfo(
                    data.signpostInfo.signpostInfoBuilder()
                        .pole(
                            data.signpostInfo?.pole.poleBuilder()
                                .length(length ?: 0)
                                .build(),
                        )
                        .build(),
                )

                PoleMeasure.DIAMETER -> signpostInfo(
                    data.signpostInfo.signpostInfoBuilder()
                        .pole(
                            data.signpostInfo?.pole.poleBuilder()
                                .diameter(length ?: 0)
                                .build(),
                        )
                        .build(),
                )

                else -> Unit
            }
        }
    }


    // Only the long text section is written. Other sections are ignored.
    override fun onTextChanged(key: TourSection, value: String) {
        when (key) {
            TourSection.LONG -> viewModel.update { data ->
                texts(data.texts.textsBuilder().longText(value).build())
            }

            else -> Unit
        }
    }


    companion object {

        private const val KEY_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"
        private const val FRAGMENT_TAG_EDIT_DOCUMENTS = "edit_documents_fragment"

        /**
         * Use this factory method to create new instances of this fragment.
         */
        @JvmStatic
        fun newInstance(
            ooiId: String? = null
        ): FacilityEditFragment {
            // The arguments carry the module title resource id, plus "ooi_id" only when an id is
            // given; without an id, that key is left out.
            return FacilityEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.facilityLocation)

                    if (ooiId != null) {
                        putString("ooi_id", ooiId)
                    }
                }
            }
        }

    }

}

/**
 * Loads the document for the uri, sets its title and the user's author and source
 * and adds it to the facility.
 */
private fun saveDocumentFromUri(
    facilityViewModel: FacilityViewModel,
    uri: Uri,
    user: User?
) {

    // Loading is asynchronous. A null document ends the callback without adding anything. The
    // title comes from the uri's last path segment, which can be null. Author and source are
    // copied from the user's meta and are null when there is no user.
    facilityViewModel.loadDocument(uri.toString()) { document ->
        val documentWithMeta = document?.newBuilder()
            ?.title(uri.lastPathSegment)
            ?.meta(
                Meta.builder()
                    .author(user?.meta?.author)
                    .source(user?.meta?.source)
                    .build(),
            )
            ?.build()
            ?: return@loadDocument

        facilityViewModel.addDocument(documentWithMeta)
    }
}
