/*
 * Shows audio guides in a padded list that does not load more pages, backed by an
 * OoiDetailViewModel. A nested Builder packs an id-based data source and an optional empty-state
 * configuration into the fragment's arguments. The fragment creates the adapter and relays overlay
 * taps from it to its own ItemClickListener, adding itself as the first argument.
 * getSharedElements finds the on-screen row for a given item so that row can supply views for a
 * transition.
 */
package dradezo.nearby

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pair
import androidx.lifecycle.ViewModelProvider
import app.ooi.source.IdDataSource
import app.ooi.source.OoiDataSource
import app.pages.BaseOoiListFragment
import app.pages.EmptyStateBuilder
import app.ui.IconImageProvider
import app.util.DimensionUtils
import app.viewmodel.BaseDetailViewModel
import app.viewmodel.OoiDetailViewModel
import app.views.SharedElementsProvider
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.BaseFragment
import java.util.ArrayList

/**
 * A simple list to display audio guides.
 */
class AudioGuidesFragment : BaseOoiListFragment<OoiDetailed, AudioGuidesAdapter>(), IconImageProvider.ImageUrlListener {

    /**
     * Stays null until setItemClickListener is called; overlay taps made before then are dropped.
     */
    @BaseFragment.Delegate
    private var itemClickListener: ItemClickListener? = null

    override fun createAdapter(): AudioGuidesAdapter {
        return AudioGuidesAdapter(this).apply {
            setItemClickListener(object : AudioGuidesAdapter.DradeZoClickListener {
                override fun onItemClick(item: OoiDetailed) {
                    // Reads the fragment's listener at tap time, so setting or replacing it after
                    // the adapter exists still takes effect.
                    this@AudioGuidesFragment.itemClickListener?.onItemClick(this@AudioGuidesFragment, item)
                }
            })
        }
    }

    /**
     * Returns an empty list unless exactly one extra is passed, that extra is an OoiDetailed whose
     * id the adapter holds, and the row at that position is currently laid out and implements
     * SharedElementsProvider. For example, findViewByPosition gives null for a row scrolled off
     * screen, so the result stays empty.
     */
    override fun getSharedElements(vararg extras: Any): List<Pair<View, String>> {
        val result = ArrayList<Pair<View, String>>()

        // Receive shared elements
        val recyclerView = recyclerView
        if (recyclerView != null && extras.size == 1) {
            val extra = extras[0]
            if (extra is OoiDetailed) {
                val id = extra.id
                val index = adapter.indexOfId(id)
                // indexOfId reports an unknown id as -1.
                if (index != -1) {
                    val itemView = recyclerView.layoutManager?.findViewByPosition(index)
                    if (itemView is SharedElementsProvider) {
                        result.addAll((itemView as SharedElementsProvider).getSharedElements(extra))
                    }
                }
            }
        }

        return result
    }

    /**
     * Paging is off, so the list shows only the items from its data source.
     */
    override fun isLoadMoreEnabled(): Boolean {
        return false
    }

    override fun createViewModel(): BaseDetailViewModel<OoiDetailed> {
        return ViewModelProvider(this).get(OoiDetailViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Applies 16dp padding on all four sides after the base class has created the views.
        val padding = DimensionUtils.dpToPx(requireContext(), 16f)
        recyclerView.setPadding(padding, padding, padding, padding)

        return view
    }

    fun setItemClickListener(listener: ItemClickListener) {
        itemClickListener = listener
    }

   /**
    * Call setIds and setEmptyViewConfiguration before build. build always writes both keys into
    * the bundle, and either value may be null if its setter was not called.
    */
   class Builder {
        private var dataSource: OoiDataSource? = null
        private var emptyViewConfiguration: EmptyStateBuilder? = null

        fun setIds(ids: List<String>?): Builder {
            // Each call replaces the previous data source; a null id list is passed straight to
            // IdDataSource.
            dataSource = IdDataSource(ids)
            return this
        }

        fun createArguments(): Bundle {
            val bundle = Bundle()
            bundle.putParcelable("ooi_data_source", dataSource)
            bundle.putParcelable("empty_view_configuration", emptyViewConfiguration)
            return bundle
        }

        fun build(): AudioGuidesFragment {
            return AudioGuidesFragment().apply {
                arguments = createArguments()
            }
        }

        fun setEmptyViewConfiguration(emptyViewConfiguration: EmptyStateBuilder): Builder {
            this.emptyViewConfiguration = emptyViewConfiguration
            return this
        }

   }

    /**
     * The fragment is passed along with the item, so one listener can serve several list
     * instances.
     */
    interface ItemClickListener {

        fun onItemClick(fragment: AudioGuidesFragment, item: OoiDetailed)

    }

    companion object

}
