package app.pages

import com.google.android.material.color.MaterialColors
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.map.features.PagerData
import app.viewmodel.BaseDetailViewModel
import com.zendelix.sdk.objects.Identifiable
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import ui.header.PagingRecyclerViewAdapter

/**
 * A fragment that shows the pages its view model loads in a list: the subclass creates the
 * adapter and the view model; the view model's data source comes from the arguments.
 * An [EmptyStateBuilder] under "empty_view_configuration" is shown while the list is empty.
 */
abstract class BaseOoiListFragment<T : Identifiable, A : BaseListAdapter<T>> : MapModuleFragment() {

    lateinit var recyclerView: RecyclerView
        private set
    lateinit var adapter: A
        private set
    lateinit var viewModel: BaseDetailViewModel<T>
        private set
    lateinit var contentContainer: FrameLayout
        private set
    private var emptyView: View? = null
    /** The data source (under [ARG_SOURCE] in the arguments) the pages are loaded from. */
    private var source: Any? = null

    abstract fun createAdapter(): A

    abstract fun createViewModel(): BaseDetailViewModel<T>

    open fun createLayoutManager(context: Context): RecyclerView.LayoutManager = LinearLayoutManager(context)

    open fun isAdsEnabled(): Boolean = false

    /** Whether the next page loads when the list is scrolled to its end. */
    open fun isLoadMoreEnabled(): Boolean = true

    open fun useDefaultDivider(): Boolean = true

    /** Called with each loaded state of the list. */
    open fun onDataLoaded(data: PagerData<T>) {}

    /** Called after new data is shown, to bring back a saved scroll state. */
    open fun restoreRecyclerState() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = createViewModel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        adapter = createAdapter()
        recyclerView = RecyclerView(context).apply {
            layoutManager = createLayoutManager(context)
            adapter = this@BaseOoiListFragment.adapter
        }
        // The list covers what lies beneath it: a list page's list lies over the map.
        contentContainer = FrameLayout(context).apply {
            setBackgroundColor(MaterialColors.getColor(context, android.R.attr.colorBackground, 0))
            addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        arguments?.getParcelable<EmptyStateBuilder>("empty_view_configuration")?.let {
            emptyView = it.createView(context).apply { visibility = View.GONE }
            contentContainer.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        markInitialized(contentContainer)
        return contentContainer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The default divider is a vertical list's: a list a subclass has turned horizontal in its
        // onCreateView (SnippetListFragment.applyOrientation) gets none across its cards.
        if (useDefaultDivider() && (recyclerView.layoutManager as? LinearLayoutManager)?.orientation != RecyclerView.HORIZONTAL) {
            recyclerView.addItemDecoration(DividerItemDecoration(view.context, DividerItemDecoration.VERTICAL))
        }
        observePages()
    }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private fun observePages() {
        source = arguments?.get(ARG_SOURCE)
        val pages = viewModel.initialize(arguments) ?: return
        adapter.setLoadingState(LoadingStateView.State.BUSY)
        pages.observe(viewLifecycleOwner) { data -> if (data != null) showData(data) }
    }

    private fun showData(data: PagerData<T>) {
        adapter.submitList(data.allElements)
        adapter.setPageLoader(if (isLoadMoreEnabled()) object : PagingRecyclerViewAdapter.PageLoader {
            override fun hasNext(): Boolean = data.pager.hasNext()
            override fun loadNext() = viewModel.start()
        } else null)
        // A page that failed (no page elements) offers a retry; an idle loader would load it again on its own.
        adapter.setLoadingState(if (data.pageElements == null) LoadingStateView.State.ERRONEOUS else LoadingStateView.State.IDLE)
        emptyView?.visibility = if (data.allElements.isEmpty()) View.VISIBLE else View.GONE
        onDataLoaded(data)
        restoreRecyclerState()
    }

    /** Whether the list holds contents; false before its view (and its adapter) is made. */
    fun hasResults(): Boolean = this::adapter.isInitialized && adapter.hasDataItems()

    /** Turns pull-to-refresh on or off where the list sits in a [SwipeRefreshLayout]. */
    fun setSwipeRefreshEnabled(enabled: Boolean) {
        (recyclerView.parent as? SwipeRefreshLayout)?.isEnabled = enabled
    }

    /** Loads the list again from its first page; from the data source its arguments now hold, where a caller put a new one. */
    @Suppress("DEPRECATION")
    fun reload() {
        if (view == null || arguments?.get(ARG_SOURCE) === source) return viewModel.refresh()
        viewModel.unobserve(viewLifecycleOwner)
        observePages()
    }

    private companion object {
        const val ARG_SOURCE = "ooi_data_source"
    }
}
