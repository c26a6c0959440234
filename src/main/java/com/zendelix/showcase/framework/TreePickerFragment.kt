/*
 * Keeps the item tree as given and flattens its visible part into rows of item and depth.
 * refresh() rebuilds these rows after every change to items, query or selection. Selection lives
 * in each Item's selected flag, so it survives searches and refreshes. toggle() applies the choice
 * rules, refreshes and then reports to the parent fragment. Options come from the arguments set by
 * newInstance() and are read each time they are needed; without arguments every option is off.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of checkable items in a tree (children indented below their parent), single or multiple
 * choice, narrowed by a search text. The parent fragment, as [Listener], hears every change.
 */
class TreePickerFragment : Fragment() {

    class Item @JvmOverloads constructor(
        val title: String?,
        val id: String,
        val iconId: String?,
        val iconColor: Int,
        val children: List<Item>? = null,
    ) {
        var selected = false
        /** Chosen before the picker opened. */
        var isPreselected = false
        /** The "all of it" entry of its parent. */
        var isEverything = false
    }

    fun interface Listener {
        fun onItemSelectionChanged(item: Item, selected: Boolean, allSelectedItems: List<Item>)
    }

    private var items: List<Item> = emptyList()
    private var query: String? = null
    private val rows = ArrayList<Pair<Item, Int>>()
    private val adapter = RowAdapter()

    private val singleSelect get() = arguments?.getBoolean(ARG_SINGLE_SELECT) ?: false
    private val hideRadio get() = arguments?.getBoolean(ARG_HIDE_RADIO) ?: false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@TreePickerFragment.adapter
        }

    fun setItems(items: List<Item>) {
        this.items = items
        // Preselected items start selected; other items keep whatever flag they already carry.
        all().filter { it.isPreselected }.forEach { it.selected = true }
        refresh()
    }

    /**
     * In tree order, each parent before its children.
     */
    val selectedItems: List<Item> get() = all().filter { it.selected }

    fun clearSelection() {
        all().forEach { it.selected = false }
        refresh()
    }

    /** Empties the list until new items are set. */
    fun reload() = setItems(emptyList())

    /** Shows the items whose title contains the text (and their parents); null or blank shows all. */
    fun search(text: String?) {
        query = text?.trim()?.takeIf { it.isNotEmpty() }
        refresh()
    }

    /**
     * Depth first, parent before children: for A with children a1 and a2, then B, it gives A, a1,
     * a2, B.
     */
    private fun all(list: List<Item> = items): List<Item> = list.flatMap { listOf(it) + all(it.children.orEmpty()) }

    /**
     * An item also matches when any descendant does, so the parents of a hit stay visible to show
     * where it sits.
     */
    private fun matches(item: Item): Boolean = query.let { q -> q == null || item.title?.contains(q, true) == true } ||
        item.children.orEmpty().any { matches(it) }

    private fun refresh() {
        rows.clear()
        val showAll = arguments?.getBoolean(ARG_SHOW_ALL) ?: false
        fun add(list: List<Item>, depth: Int) {
            // A childless everything entry is hidden unless ARG_SHOW_ALL is set; children are
            // walked only under a shown item.
            list.filter { matches(it) && (showAll || !it.isEverything || it.children != null) }.forEach {
                rows.add(it to depth)
                add(it.children.orEmpty(), depth + 1)
            }
        }
        add(items, 0)
        adapter.notifyDataSetChanged()
    }

    /**
     * The top-level item that is or contains the given one, found by identity; null if it is in no
     * tree.
     */
    private fun root(item: Item): Item? = items.find { it === item || all(it.children.orEmpty()).any { c -> c === item } }

    private fun toggle(item: Item) {
        // In single choice a tap always selects, so tapping the chosen item again keeps it chosen.
        val selected = if (singleSelect) true else !item.selected
        val root = root(item)
        // Clearing happens only when selecting. Single choice clears everything else. With
        // ARG_NO_CROSS, picking a nested item clears nested items under other roots, while
        // top-level items and its own tree stay: picking a1 under A clears b1 under B, but B and
        // a2 stay selected.
        if (selected && (singleSelect || arguments?.getBoolean(ARG_NO_CROSS) == true && root !== item)) {
            all().filter { it !== item && (singleSelect || root(it).let { r -> r !== root && r !== it }) }.forEach { it.selected = false }
        }
        item.selected = selected
        refresh()
        (parentFragment as? Listener)?.onItemSelectionChanged(item, selected, selectedItems)
    }

    private inner class RowAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = CheckedTextView(parent.context).apply {
                val attr = if (singleSelect) android.R.attr.listChoiceIndicatorSingle else android.R.attr.listChoiceIndicatorMultiple
                val a = parent.context.obtainStyledAttributes(intArrayOf(attr))
                // With single choice and the radio hidden, rows get no check mark at all.
                if (!(singleSelect && hideRadio)) checkMarkDrawable = a.getDrawable(0)
                a.recycle()
                minHeight = (48 * resources.displayMetrics.density).toInt()
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (item, depth) = rows[position]
            (holder.itemView as CheckedTextView).apply {
                text = item.title
                isChecked = item.selected
                val pad = (16 * resources.displayMetrics.density).toInt()
                // 16 dp of indent per level plus 16 dp: depth 0 starts at 16 dp, depth 2 at 48 dp.
                setPadding(pad * (depth + 1), 0, pad, 0)
                // Set on each bind, since a recycled row must toggle the item it now shows.
                setOnClickListener { toggle(item) }
            }
        }
    }

    companion object {
        private const val ARG_SINGLE_SELECT = "single_select"
        private const val ARG_ASSUME = "show_assume_button"
        private const val ARG_HIDE_RADIO = "hide_single_selection_radio_button"
        private const val ARG_SHOW_ALL = "show_all_in_elements"
        private const val ARG_NO_CROSS = "disable_cross_sub_selection"

        @JvmStatic
        @JvmOverloads
        fun newInstance(
            singleSelect: Boolean,
            showAssumeButton: Boolean,
            hideSingleSelectionRadioButton: Boolean,
            showAllInElements: Boolean = false,
            disableCrossSubSelection: Boolean = false,
        ) = TreePickerFragment().apply {
            arguments = Bundle().apply {
                putBoolean(ARG_SINGLE_SELECT, singleSelect)
                putBoolean(ARG_ASSUME, showAssumeButton)
                putBoolean(ARG_HIDE_RADIO, hideSingleSelectionRadioButton)
                putBoolean(ARG_SHOW_ALL, showAllInElements)
                putBoolean(ARG_NO_CROSS, disableCrossSubSelection)
            }
        }
    }
}
