/*
 * Edits a Condition through the base edit fragment, with text fields, an inspection date, activity
 * and category pickers and a point geometry. Each input writes into the view model through
 * viewModel.update, and bindOoi pushes the current data back into the views. When no point is set
 * and no valid draft exists, the fragment opens the geometry picker itself. It does so at once,
 * or, when launched with a parent id, after the parent object loads and the map zooms to it. The
 * forwardToGeometryPicker flag is cleared before that opening and is kept across recreation
 * through the saved state.
 */
package com.zendelix.showcase.modules

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import ui.categories.CategoryPickerFragment
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.GeoJson
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Condition
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.extensions.findCategory
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.map.MapBoxFragment
import de.geomobile.tourinfo.R
import app.dialog2.DatePickerFragment
import app.extensions.observeForeverOnce
import app.extensions.textsBuilder
import app.format.TimeFormatter
import app.format2.FormatterFactory
import app.format2.TextFormatter
import app.geo.bounds.BoundingBoxes
import app.livedata.CategoryTreeType
import app.log.ColorUtils
import app.log.LabelTextViews
import app.log.TextWatcherAdapter
import app.viewmodel.ConditionEditViewModel
import app.viewmodel.EditOoiViewModel
import app.view.inflate.LayoutHolder
import java.util.concurrent.TimeUnit

/**
 * Implements the date, geometry and category picker listener interfaces, so each picker's result
 * comes back into viewModel.update here.
 */
class ConditionEditFragment : EditOoiFragment<Condition, Condition.Builder>(),
    DatePickerFragment.DateSelectedListener,
    GeometryPickerFragment.PickerCallback,
    CategoryPickerFragment.SelectionListener {

    /**
     * Set in onCreate, so bindOoi and onDateSelected must not run before it; it both formats the
     * shown date and builds the stored date text.
     */
    private lateinit var dateFormatter: TextFormatter
    /**
     * Parent object loaded through the parentIds argument; its id goes to the geometry picker, and
     * it stays null when there is no parent.
     */
    private var detailedOoi: OoiDetailed? = null

    private var longTextInput: EditText? = null
    private var riskDescriptionInput: EditText? = null
    private var weatherDescriptionInput: EditText? = null
    private var dayOfInspectionButton: SelectionButton? = null

    private var activityButton: SelectionButton? = null
    private var categoryButton: SelectionButton? = null
    private var typeHelpText: TextView? = null

    /**
     * True until the picker has been opened automatically once; restored from the saved state.
     */
    private var forwardToGeometryPicker = true

    override fun createViewModel(): EditOoiViewModel<Condition, Condition.Builder> {
        return ViewModelProvider(this).get(ConditionEditViewModel::class.java)
    }

    override fun getContentLayoutRes() = R.layout.layout_edit_condition

    override fun getDeleteConfirmRes() = R.string.alert_delete_condition_text

    override fun getResetMessageRes() = R.string.alert_discard_condition

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no saved bundle (first creation) it defaults to true; after recreation a false
        // value is kept, so the picker is not opened a second time.
        forwardToGeometryPicker = savedInstanceState?.getBoolean(ARG_FORWARD_TO_GEOMETRY_PICKER) ?: true

        dateFormatter = FormatterFactory.create(requireContext()).createTextFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class inflates the view; if it returns null, this method returns null and no
        // inputs are wired.
        val view = super.onCreateView(inflater, container, savedInstanceState) ?: return null
        val viewFinder = LayoutHolder(view)

        rightButton?.visibility = View.GONE

        longTextInput = viewFinder.find<EditText>(R.id.edit_text_condition_text)
            .also {
                registerTextWatcher(it, object : TextWatcherAdapter() {
                    override fun onTextEdited(editable: Editable) {
                        // The builder starts from the current texts, so only the long text changes
                        // and the other text fields are kept; the teaser text is set to the same
                        // string, so it always mirrors the long text.
                        viewModel.update { currentData ->
                            texts(currentData.texts.textsBuilder().longText(editable.toString()).build())
                                .teaserText(editable.toString())
                        }
                    }
                })
            }

        riskDescriptionInput = viewFinder.find<EditText>(R.id.edit_text_condition_risk_description)
            .also {
                registerTextWatcher(it, object : TextWatcherAdapter() {
                    override fun onTextEdited(editable: Editable) {
                        // Replaces only the risk description inside texts, keeping the long text
                        // and the weather description.
                        viewModel.update { currentData ->
                            texts(currentData.texts.textsBuilder().riskDescription(editable.toString()).build())
                        }
                    }
                })
            }

        weatherDescriptionInput = viewFinder.find<EditText>(R.id.edit_text_condition_weather_description)
            .also {
                registerTextWatcher(it, object : TextWatcherAdapter() {
                    override fun onTextEdited(editable: Editable) {
                        viewModel.update { currentData ->
                            texts(currentData.texts.textsBuilder().weatherDescription(editable.toString()).build())
                        }
                    }
                })
            }

        // Looked up with a safe call, so if the layout lacks the button it stays null and every
        // later use of it is skipped.
        dayOfInspectionButton = viewFinder.find<SelectionButton>(R.id.btn_day_of_inspection)
            ?.also {
                it.setOnClickListener { clickedView -> onDayOfInspectionClick(clickedView) }
            }

        activityButton = viewFinder.find<SelectionButton>(R.id.button_condition_activity)
            ?.also {
                it.setOnClickListener { clickedView -> openActivityPicker(clickedView) }
            }

        categoryButton = viewFinder.find<SelectionButton>(R.id.button_condition_type)
        typeHelpText = viewFinder.find<TextView>(R.id.condition_type_help_text)

        // The type button and its help text are shown and clickable only when this boolean
        // resource is true; otherwise they keep the layout's own visibility.
        if (resources.getBoolean(R.bool.dms__enabled)) {
            typeHelpText?.visibility = View.VISIBLE
            categoryButton?.visibility = View.VISIBLE
            categoryButton?.setOnClickListener {
                openCategoryPicker(it)
            }
        }

        return viewFinder.root()
    }

    /**
     * Called on every emission of the parent object; the map work waits until the map is ready and
     * is dropped if the interaction comes back null.
     */
    private fun onDetailedLoaded(data: Condition, forwardToPicker: Boolean, detailed: OoiDetailed?) {
        this.detailedOoi = detailed

        detailed?.let {
            mapFragment?.runWhenReady { interaction: MapBoxFragment.MapInteraction? ->
                interaction ?: return@runWhenReady
                applyMapInteraction(it, data, forwardToPicker, interaction)
            }
        }
    }

    private fun applyMapInteraction(
        detailed: OoiDetailed,
        data: Condition,
        forwardToPicker: Boolean,
        interaction: MapBoxFragment.MapInteraction,
    ) {
        interaction.applyOoiLayer(interaction.snippetProvider.forOoi(detailed))

        // Prefers the condition's own bounds and falls back to the parent's, e.g. a new condition
        // with no point yet zooms to its parent.
        val targetRegion: BoundingBox? = BoundingBoxes.ofSnippet(data)
            ?: BoundingBoxes.ofSnippet(detailed)

        targetRegion?.let { interaction.zoomToBoxAtZoom(it, false, 13.0) }

        // finishMapSelection fetches a fresh interaction, zooms to the same region again and then
        // opens the geometry picker.
        if (forwardToPicker) {
            withMapInteraction { interaction1: MapBoxFragment.MapInteraction? ->
                interaction1 ?: return@withMapInteraction
                this.finishMapSelection(
                    targetRegion,
                    interaction1
                )
            }
        }
    }

    override fun bindOoi(data: Condition?) {
        data ?: return

        // True only when all three hold: no point, no valid draft, and the picker not yet
        // auto-opened; e.g. a new condition made from a parent gives null, false and true, so the
        // result is true.
        val editPickerForensCondition =
            data.point == null && !viewModel.hasValidDraft() && forwardToGeometryPicker

        if (editPickerForensCondition) {
            // The busy state stays on until the picker is opened, where it is set back to IDLE on
            // either path.
            showLoadingState(LoadingStateView.State.BUSY)
        }

        LabelTextViews.setTextIfUnfocused(longTextInput, data.texts?.long)
        LabelTextViews.setTextIfUnfocused(riskDescriptionInput, data.texts?.riskDescription)
        LabelTextViews.setTextIfUnfocused(weatherDescriptionInput, data.texts?.weatherDescription)

        // A missing date clears the sub text rather than leaving an earlier value shown.
        if (data.dayOfInspection != null) {
            // 131092: numeric date including the year
            dayOfInspectionButton?.setSubText(
                dateFormatter.formatText(
                    data.dayOfInspection
                ).formatWithFlags(131092)
            )
        } else {
            dayOfInspectionButton?.setSubText(null)
        }

        // Safe cast: if the view model is of another type, vm is null and the tree lookups and the
        // parent load are all skipped.
        val vm = viewModel as? ConditionEditViewModel

        val activityId = data.activity?.id
        if (activityId != null) {
            vm?.getRoutingTree()?.let {
                // The sub text is set from the routing tree once a tree value arrives, so the
                // title can appear after the rest of the bind.
                it.observeForeverOnce { tree ->
                    setActivitySubText(
                        activityId,
                        tree
                    )
                }
            }
        } else {
            activityButton?.setSubText(null)
        }

        val categoryId = data.category?.id
        if (categoryId != null) {
            vm?.getConditionTree()?.let {
                it.observeForeverOnce { tree ->
                    setCategorySubText(
                        categoryId,
                        tree
                    )
                }
            }
        } else {
            categoryButton?.setSubText(null)
        }

        val icon = data.category?.icon

        val color = ColorUtils.parseColor(icon?.color)

        // The image loads only when the icon and its id are both present; the color is parsed in
        // every case but only used here.
        if (icon != null && (icon.id != null)) {
            OAGlide
                .with(this)
                .load(OAImage.builder(icon.id).build())
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?,
                    ) {
                        // Runs when the image has loaded, so the button icon is set after bindOoi
                        // has returned.
                        categoryButton?.setIcon(resource, color)
                    }
                })
        }

        // Only newInstance with a parentId puts this argument.
        val parentIds = arguments?.getString("parentIds")

        if (parentIds != null) {
            // Observed with the flag computed in this call, so each emission of the parent reuses
            // that value.
            vm?.getOoi(parentIds)?.observe(
                lifecycleOwner
            ) { newDetailedOoi -> onDetailedLoaded(data, editPickerForensCondition, newDetailedOoi) }
        } else {
            // Open the geometry picker while no point is set
            if (editPickerForensCondition) {
                // Cleared before opening, so a later bindOoi, e.g. after the picked point is
                // written back, does not open the picker again.
                forwardToGeometryPicker = false
                showLoadingState(LoadingStateView.State.IDLE)
                openGeometryEditor()
            }
        }
    }

    override fun openGeometryEditor() {
        // Returns without doing anything until the view model holds data.
        val data = viewModel.detailed.value ?: return

        // Passes the current point and the parent's id (null without a parent), and sets this
        // fragment as target with request code 0.
        GeometryPickerFragment
            .create(
                GeometryPickerFragment.PickerType.POINT,
                data.point,
                detailedOoi?.id
            )
            .apply { setTargetFragment(this@ConditionEditFragment, 0) }
            .also { navigator().showModule(it, null) }
    }

    private fun onDayOfInspectionClick(view: View) {
        // The values are now, then 365 × 86,400,000 = 31,536,000,000 ms before now, then now
        // again.
        val datePickerFragment = DatePickerFragment
            .newInstanceWithRange(
                System.currentTimeMillis(),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                System.currentTimeMillis()
            )

        showDialog(datePickerFragment, DatePickerFragment::class.java.name)
    }

    private fun openActivityPicker(view: View) {
        // Single selection on the routing tour tree, closing on pick; the current activity is
        // preselected when one is set.
        val fragmentBuilder = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(R.string.activities))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)

        viewModel.detailed.value?.activity?.let { activity ->
            fragmentBuilder.setPreselectedItems(CollectionUtils.wrapInSet(activity.id))
        }

        val fragment = fragmentBuilder.build()
        showSubModule(fragment)
    }

    private fun openCategoryPicker(view: View) {
        // Same picker setup on the condition tree; onTreesSelected tells the two results apart by
        // ooiType.
        val fragmentBuilder = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.CONDITION_TREE)
            .setModuleTitle(resources.getString(R.string.category))
            .setShowAssumeButton(true)
            .setSingleSelectWithAutoClose(true, true)

        viewModel.detailed.value?.category?.let { category ->
            fragmentBuilder.setPreselectedItems(CollectionUtils.wrapInSet(category.id))
        }

        val fragment = fragmentBuilder.build()
        showSubModule(fragment)
    }

    /**
     * A null tree or an id not found in it gives a null title, which clears the sub text.
     */
    private fun setActivitySubText(categoryId: String, categoryTree: CategoryTree?) {
        val category = categoryTree?.findCategory(categoryId)

        activityButton?.setSubText(category?.title)
    }

    private fun setCategorySubText(categoryId: String, categoryTree: CategoryTree?) {
        val category = categoryTree?.findCategory(categoryId)

        categoryButton?.setSubText(category?.title)
    }

    /**
     * Ends the automatic forwarding: zooms, clears the flag, drops the busy state, then opens the
     * picker.
     */
    private fun finishMapSelection(
        targetRegion: BoundingBox?,
        defaultMap: MapBoxFragment.MapInteraction,
    ) {
        targetRegion?.let { defaultMap.zoomToBoxAtZoom(it, false, 13.0) }

        forwardToGeometryPicker = false
        showLoadingState(LoadingStateView.State.IDLE)

        openGeometryEditor()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the flag is in the bundle that onCreate reads back.
        outState.putBoolean(ARG_FORWARD_TO_GEOMETRY_PICKER, forwardToGeometryPicker)

        super.onSaveInstanceState(outState)
    }

    override fun onDateSelected(fragment: DatePickerFragment, selectedDate: Long) {
        // The date is stored as text from dateFormatter, and bindOoi parses it back with the same
        // formatter, so both must keep the same format. The picker gives local midnight, and
        // formatDate reads GMT, so the zone offset is added to keep the picked day.
        viewModel.update {
            // E.g. in a zone one hour ahead, local midnight is 23:00 of the previous day in GMT;
            // adding 3,600,000 ms moves it to 00:00 GMT of the picked day.
            dayOfInspection(
                dateFormatter.formatTime(selectedDate + java.util.TimeZone.getDefault().getOffset(selectedDate)).formatDate()
            )
        }
    }

    override fun onGeometryPicked(fragment: GeometryPickerFragment, geoJson: GeoJson) {
        // Only the point of the picked GeoJson is stored; any other geometry in it is dropped.
        viewModel.update {
            point(geoJson.point)
        }
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Any other count, including an empty list, leaves the data unchanged.
        if (selectedCategories.size == 1) {
            viewModel.update {
                val tree = selectedCategories[0]

                // A condition-type tree goes to category; any other type, such as a routing
                // activity, goes to activity.
                if (tree.ooiType === OoiType.CONDITION) {
                    category(tree)
                } else {
                    activity(tree)
                }
            }
        }
    }

    companion object {

        /**
         * Bundle key for the saved forwarding flag.
         */
        private const val ARG_FORWARD_TO_GEOMETRY_PICKER = "forward_to_geometry_picker"

        @JvmStatic
        fun newInstance(ooiId: String? = null, parentId: String? = null): ConditionEditFragment {
            // The two ids exclude each other; with neither, no arguments are set, and bindOoi then
            // finds no parentIds and may open the picker at once.
            if (ooiId != null && parentId != null) {
                throw IllegalArgumentException("ooiId and parentId are exclusive")
            }

            return ConditionEditFragment()
                .apply {
                    if (ooiId != null) {
                        arguments = Bundle().apply {
                            putInt("module_title_id", R.string.condition)
                            putString("ooi_id", ooiId)
                        }
                    }

                    // Builds a fresh bundle with a new-condition title and repeats parentIds
                    // inside the nested initial_args bundle.
                    if (parentId != null) {
                        arguments = Bundle().apply {
                            putInt("module_title_id", R.string.new_condition)
                            putString("parentIds", parentId)
                            putBundle("initial_args", Bundle().apply {
                                putString("parentIds", parentId)
                            })
                        }
                    }
                }
        }
    }
}
