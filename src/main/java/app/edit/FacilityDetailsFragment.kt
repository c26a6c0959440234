/*
 * An edit module for facility details with a long description field and an activities selection.
 * Its starting values come from the fragment arguments, with texts keyed by TourSection name and
 * the categories under KEY_ACTIVITIES. Text edits and activity choices go to the Listener as they
 * happen. The activities button opens CategoryPickerFragment as a child, and onTreesSelected
 * writes the picked trees back into the arguments, so the next opening preselects them.
 */
package app.edit

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import app.extensions.isFragmentUsable
import app.livedata.CategoryTreeType
import app.log.TextWatcherAdapter
import app.log.setTextIfUnfocused
import app.view.inflate.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.verbose.Facility
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R
import ui.categories.CategoryPickerFragment

class FacilityDetailsFragment : MapModuleFragment(), CategoryPickerFragment.SelectionListener {

    companion object {
        const val KEY_ACTIVITIES = "arg_activities"

        /**
         * Only the LONG text is taken, and null values are dropped, so null texts or a missing
         * long text give an empty map.
         */
        fun extractTexts(texts: Texts?): Map<TourSection, String> {
            return mapOf<TourSection, String?>(
                TourSection.LONG to texts?.long
            ).filterValues { it != null }.mapValues { it.value!! }
        }

        @JvmStatic
        fun newInstance(textValues: Map<TourSection, String>, categories: List<Category>) =
            FacilityDetailsFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.details)
                    // Keys are the enum names, which onCreateView reads back through
                    // TourSection.LONG.name.
                    textValues.forEach { (key, value) -> putString(key.name, value) }
                    BundleUtils.putCategories(this, KEY_ACTIVITIES, categories)
                }
            }

        @JvmStatic
        fun fromFacility(facility: Facility) =
            newInstance(extractTexts(facility.texts), facility.activities)
    }

    @BaseFragment.Delegate
    private var listener: Listener? = null

    interface Listener {
        fun onTextChanged(section: TourSection, text: String)

        fun onActivitiesChanged(activities: List<Category>)
    }

    /**
     * Kept as a field so onTreesSelected can refresh its subtext after a selection.
     */
    private var activitiesButton: SelectionButton? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_edit_facility_details_module, inflater, container)

        val toolbar = holder.findView(R.id.toolbar) as Toolbar
        setupToolbar(toolbar)

        // Long description
        val longDescriptionEditText: EditText? = holder.findEditText(R.id.edit_text_long)
        longDescriptionEditText?.setTextIfUnfocused(arguments?.getString(TourSection.LONG.name))
        longDescriptionEditText?.addTextChangedListener(createTextWatcher(TourSection.LONG))

        // Category picker button
        activitiesButton = holder.findView(R.id.button_activities) as SelectionButton
        val activities = arguments?.let { BundleUtils.getCategories(it, KEY_ACTIVITIES) }
        // A null or empty list leaves the button's subtext unset.
        if (!activities.isNullOrEmpty()) {
            activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
        }
        // Hands over the list read from the arguments at click time for preselection.
        activitiesButton?.setOnClickListener {
            // The arguments are read at click time, so a selection stored by onTreesSelected is
            // preselected on the next opening.
            onActivitiesButtonClicked(arguments?.let { args -> BundleUtils.getCategories(args, KEY_ACTIVITIES) }, it)
        }

        val view = holder.root
        markInitialized(view)
        return view
    }

    /**
     * Opens a multi-select picker over the routing tour tree. The transaction goes on the back
     * stack, so Back returns to this module, and it is committed only while isFragmentUsable
     * holds.
     */
    private fun onActivitiesButtonClicked(activities: List<Category>?, view: View) {
        hideKeyboard()

        val args = CategoryPickerFragment.newArgsBuilder()
            .setTreeSource(CategoryTreeType.CategoryTreeTypeValues.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(R.string.activities))
            .setShowAllInElements(true)
            .setShowAssumeButton(true)
            .setSingleSelect(false)
        if (activities != null) {
            // Preselection matches by title, and collecting into a set collapses duplicate titles.
            args.setPreselectedItems(activities.asSequence().map { it.title }.toSet())
        }

        if (isFragmentUsable()) {
            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container_sub_module, args.build())
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Updates the button, stores the trees in the arguments for later preselection and for
     * recreation, then tells the listener.
     */
    override fun onTreesSelected(activities: List<CategoryTree>) {
        activitiesButton?.setSubText(UriBuilder.joinTokens(", ", activities.map { it.title }))
        arguments?.let { BundleUtils.putCategories(it, KEY_ACTIVITIES, activities) }
        listener?.onActivitiesChanged(activities)
    }

    /**
     * Each edit sends the full current text of the field together with its section.
     */
    private fun createTextWatcher(section: TourSection): TextWatcher {
        return object : TextWatcherAdapter() {

            override fun onTextEdited(editable: Editable) {
                listener?.onTextChanged(section, editable.toString())
            }
        }
    }
}
