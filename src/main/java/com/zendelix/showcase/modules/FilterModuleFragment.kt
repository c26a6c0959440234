package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.ooi.source.FilterSearchQuery
import app.ooi.source.OoiDataSource
import app.viewmodel.FilterViewModel
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R

/**
 * Narrows a list's contents to one of the project's content types. The parent, as [Listener],
 * gets the list's data source with the chosen type (all types for "all"); paging stays where it
 * was.
 */
class FilterModuleFragment : BaseFragment() {

    fun interface Listener {
        fun onFilterChanged(fragment: FilterModuleFragment, dataSource: OoiDataSource)
    }

    private val dataSource: OoiDataSource? get() = arguments?.getParcelable(ARG_DATA_SOURCE)

    private val filterQuery: FilterQueryX get() = (dataSource as? FilterSearchQuery)?.filterQuery ?: FilterQueryX.builder().build()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val selected = filterQuery.types?.singleOrNull()
        return RadioGroup(context).apply {
            if (arguments?.getBoolean(ARG_WITH_TITLE) == true) addView(TextView(context).apply { setText(R.string.filter) })
            addView(RadioButton(context).apply { id = View.generateViewId(); setText(R.string.filter_all); isChecked = selected == null; tag = null })
            // The project's content types, with their titles, as its content types menu names them.
            ViewModelProvider(this@FilterModuleFragment)[FilterViewModel::class.java].getContentTypes().observe(viewLifecycleOwner) { contentTypes ->
                contentTypes?.forEach { contentType ->
                    val type = SearchType.from(contentType.name)?.takeIf { it.mFilterable } ?: return@forEach
                    addView(RadioButton(context).apply { id = View.generateViewId(); text = contentType.title; isChecked = type == selected; tag = type })
                }
                setOnCheckedChangeListener { group, checkedId -> apply(group.findViewById<View>(checkedId)?.tag as? SearchType) }
            }
        }
    }

    private fun apply(type: SearchType?) {
        val query = filterQuery.newBuilder().types(if (type != null) setOf(type) else emptySet()).build()
        val source = FilterSearchQuery(query).apply {
            dataSource?.let { setOffset(it.offset); setCount(it.count) }
        }
        arguments?.putParcelable(ARG_DATA_SOURCE, source)
        ((parentFragment as? Listener) ?: (activity as? Listener))?.onFilterChanged(this, source)
    }

    companion object {
        private const val ARG_DATA_SOURCE = "data_source"
        private const val ARG_WITH_TITLE = "with_title"

        @JvmStatic
        fun newInstance(dataSource: OoiDataSource, withTitle: Boolean) = FilterModuleFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_DATA_SOURCE, dataSource)
                putBoolean(ARG_WITH_TITLE, withTitle)
            }
        }
    }
}
