/*
 * Builds one CheckBox per item from its arguments and keeps each box at the same index as its item
 * in two parallel lists, so a toggle can reach the other boxes by position. The items are the
 * fragment's own parcelled copies. Toggles change their checked flags, and onSaveInstanceState
 * stores them, so a recreated picker restores the current checks rather than those first passed
 * in.
 */
package com.zendelix.showcase.framework

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.zendelix.showcase.framework.FilterList.FilterItem
import de.geomobile.tourinfo.R

/**
 * Lists [FilterItem]s as check boxes and reports each toggle with the whole selection to its
 * [Listener] (the parent or target fragment). With single choice, checking one item unchecks the
 * others; with close on select, a checked item closes the picker.
 */
class ItemPickerFragment : BaseFragment() {

    interface Listener {
        fun onFilterToggled(fragment: ItemPickerFragment?, item: FilterItem?, isChecked: Boolean, selectedItems: List<FilterItem>?)
    }

    @BaseFragment.Delegate
    private var listener: Listener? = null

    private val items = ArrayList<FilterItem>()
    private val boxes = ArrayList<CheckBox>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        items.clear()
        // Saved state comes first, so checks made before recreation win over the items passed to
        // newInstance().
        items += savedInstanceState?.getParcelableArrayList<FilterItem>(ARG_ITEMS) ?: args.getParcelableArrayList<FilterItem>(ARG_ITEMS).orEmpty()
        val singleChoice = args.getBoolean(ARG_SINGLE_CHOICE)
        val closeOnSelect = args.getBoolean(ARG_CLOSE_ON_SELECT)
        val list = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        boxes.clear()
        items.forEach { item ->
            val box = CheckBox(requireContext()).apply {
                text = item.subtitle?.let { "${item.title}\n$it" } ?: item.title
                isChecked = item.isChecked
                // An iconResId of -1 means no icon.
                if (item.iconResId != -1) setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconResId, 0, 0, 0)
            }
            box.setOnCheckedChangeListener { _, checked ->
                if (checked == item.isChecked) return@setOnCheckedChangeListener
                item.setChecked(checked)
                // Only checking clears the others; unchecking the one checked item leaves nothing
                // selected.
                if (checked && singleChoice) items.forEachIndexed { i, other -> if (other !== item && other.isChecked) { other.setChecked(false); boxes[i].isChecked = false } }
                listener?.onFilterToggled(this, item, checked, items.filter { it.isChecked })
                // The listener hears the toggle before the picker leaves the back stack.
                if (checked && closeOnSelect) parentFragmentManager.popBackStack()
            }
            boxes += box
            list.addView(box)
        }
        return ScrollView(requireContext()).apply {
            setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.oa_white))
            // A clickable root consumes the touches that reach it, so they do not fall through to
            // views behind the picker.
            isClickable = true
            addView(list)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(ARG_ITEMS, items)
    }

    companion object {
        private const val ARG_ITEMS = "items"
        private const val ARG_SINGLE_CHOICE = "single_choice"
        private const val ARG_CLOSE_ON_SELECT = "close_on_select"

        @JvmStatic
        fun newInstance(items: List<FilterItem>, singleChoice: Boolean, closeOnSelect: Boolean) = ItemPickerFragment().apply {
            arguments = Bundle().apply {
                putParcelableArrayList(ARG_ITEMS, ArrayList(items))
                putBoolean(ARG_SINGLE_CHOICE, singleChoice)
                putBoolean(ARG_CLOSE_ON_SELECT, closeOnSelect)
            }
        }
    }
}
