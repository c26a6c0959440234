/*
 * A horizontal, scrollable row above a list holding an optional title, an optional filter button
 * and a toggle for each valid filter suggestion of the current page. setFilterData may come before
 * or after the view exists: the items are kept in a field, and the view shows them when it is
 * created, or at once if it already is. Clicks go to the delegate listener, which decides what
 * selecting an item does; the panel itself changes no query.
 */
package filterpanel

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.ToggleButton
import app.map.features.PagerData
import app.ooi.source.FilterSearchQuery
import app.ooi.source.OoiDataSource
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import com.google.android.material.color.MaterialColors
import de.geomobile.tourinfo.R

/** A row above a list: optional title, a filter button and the server's filter suggestions of the loaded page. */
class FilterPanelFragment : BaseFragment() {

    interface Listener {
        fun onFilterSuggestionSelected(item: FilterItem)
        fun showFilterModule()
    }

    /**
     * Clicks on the button and the chips are dropped while this is null.
     */
    @BaseFragment.Delegate
    private var listener: Listener? = null

    /**
     * Null outside the span from onCreateView to onDestroyView.
     */
    var filterView: FilterView? = null
        private set

    /**
     * Outlives the view, so a recreated view shows the last suggestions.
     */
    private var items: List<FilterItem> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        return FilterView(inflater.context).also { view ->
            filterView = view
            // The title is added only when asked for and not empty.
            args.getString(ARG_TITLE)?.takeIf { args.getBoolean(ARG_SHOW_TITLE) && it.isNotEmpty() }?.let { view.row.addView(TextView(inflater.context).apply { text = it }) }
            if (args.getBoolean(ARG_SHOW_FILTER_BUTTON)) {
                view.row.addView(Button(inflater.context).apply { setText(R.string.filter); setOnClickListener { listener?.showFilterModule() } })
            }
            view.show(items) { listener?.onFilterSuggestionSelected(it) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference keeps later setFilterData calls from touching a destroyed view.
        filterView = null
    }

    /** Shows the suggestions that the page of [dataSource] came with. */
    fun setFilterData(dataSource: OoiDataSource?, pagerData: PagerData<OoiSnippet>) {
        val query = (dataSource as? FilterSearchQuery)?.filterQuery
        // Invalid suggestions are left out; each item's selection comes from the data source's
        // current query, and none is selected without one.
        items = pagerData.pager.getFilterSuggestions().orEmpty().filter { it.isValid }.map { FilterSuggestionItem(it, query) }
        filterView?.show(items) { listener?.onFilterSuggestionSelected(it) }
    }

    /** The filter bar ([R.id.filter_bar]) that a map module moves below its app bar. */
    class FilterView(context: Context) : HorizontalScrollView(context) {
        /**
         * Holds title, button and chips; the chips are tracked apart so reset removes only them.
         */
        val row = LinearLayout(context).also { addView(it) }

        // As high as its row (the panel's container spans the module, so the bar can be moved below the app bar within it), on the page's background.
        init {
            id = R.id.filter_bar
            layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Falls back to 0, a transparent color, when the theme does not resolve the attribute.
            setBackgroundColor(MaterialColors.getColor(context, android.R.attr.colorBackground, 0))
        }
        private val chips = ArrayList<View>()

        /**
         * Replaces the previous chips and keeps title and button in front of them. On and off
         * texts are the same, so only the checked look marks a selected item.
         */
        fun show(items: List<FilterItem>, onClick: (FilterItem) -> Unit) {
            reset()
            items.forEach { item ->
                val chip = ToggleButton(context).apply {
                    textOn = item.title; textOff = item.title; text = item.title; isChecked = item.isSelected()
                    setOnClickListener { onClick(item) }
                }
                chips += chip
                row.addView(chip)
            }
        }

        /** Drops the suggestions shown. */
        fun reset() {
            chips.forEach { row.removeView(it) }
            chips.clear()
        }
    }

    companion object {
        private const val ARG_SHOW_TITLE = "show_title"
        private const val ARG_TITLE = "title"
        private const val ARG_SHOW_FILTER_BUTTON = "show_filter_button"

        @JvmStatic
        fun newInstance(showTitle: Boolean, title: String, showFilterButton: Boolean) = FilterPanelFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SHOW_TITLE, showTitle)
                putString(ARG_TITLE, title)
                putBoolean(ARG_SHOW_FILTER_BUTTON, showFilterButton)
            }
        }
    }
}
