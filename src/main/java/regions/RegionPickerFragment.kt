/*
 * The checked region ids live in the fragment's arguments, so they persist with the fragment. The
 * child list is built once, with those ids as checkmarks. Each tap toggles an id, rewrites the
 * list's arguments with the new checkmarks and reloads the list. It then loads the checked regions
 * and hands them to the listener, or passes an empty list at once when none are checked.
 */
package regions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ui.decoration.SnippetListFragment
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import de.geomobile.tourinfo.R

/** Lists the regions; a tap checks or unchecks one, and the listener gets the checked regions loaded in full. */
class RegionPickerFragment : MapModuleFragment(), SnippetListFragment.SnippetClickListener {

    interface SelectionListener {
        fun onRegionsSelected(picker: RegionPickerFragment, selectedRegions: List<OoiDetailed>?)
    }

    @BaseFragment.Delegate
    private var listener: SelectionListener? = null

    /**
     * Reads the list from the arguments; if it is absent, a new empty one is stored there, so
     * changes to the returned list are changes to the arguments. Arguments must already be set.
     */
    private val selectedIds: ArrayList<String>
        get() = requireArguments().getStringArrayList(ARG_IDS) ?: ArrayList<String>().also { requireArguments().putStringArrayList(ARG_IDS, it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context).apply { id = R.id.fragment_container }
        // The list is added only when the container has none yet, because on recreation the
        // fragment manager restores the child, and adding again would put a second list there.
        if (childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val list = SnippetListFragment.newBuilder()
                .setFilterSource(FilterQueryX.builder().type(SearchType.REGION).build())
                .setMode(2)
                .setItemsLongClickable(false)
                .setCheckmarkSnippetIds(selectedIds.toTypedArray())
                .build()
            childFragmentManager.beginTransaction().add(R.id.fragment_container, list).commit()
        }
        markInitialized(root)
        return root
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        val id = snippet.id ?: return
        val ids = selectedIds
        // remove returns false when the id was not checked, so this one line toggles: a checked id
        // is unchecked and an unchecked one is checked.
        if (!ids.remove(id)) ids.add(id)
        fragment.arguments?.let { args ->
            args.putAll(SnippetListFragment.builderFrom(args).setCheckmarkSnippetIds(ids.toTypedArray()).createArguments())
            fragment.reload()
        }
        if (ids.isEmpty()) {
            listener?.onRegionsSelected(this, emptyList())
            return
        }
        // The result is dropped if the fragment is no longer added when the load returns, and null
        // entries are filtered out.
        oax.contents().loadOois(ArrayList(ids)).async { regions ->
            if (isAdded) listener?.onRegionsSelected(this, regions?.filterNotNull())
        }
    }

    companion object {
        private const val ARG_IDS = "selected_region_ids"

        @JvmStatic
        fun newInstance(selectedIds: List<String>) = RegionPickerFragment().apply {
            arguments = Bundle().apply {
                putInt("module_title_id", R.string.regions)
                putStringArrayList(ARG_IDS, ArrayList(selectedIds))
            }
        }
    }
}
