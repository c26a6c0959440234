/*
 * Shows a bottom sheet listing the snippets grouped in one map cluster. create() packs the id list
 * plus two precomputed height caps into one arguments bundle; onCreateView() inflates the sheet,
 * hides the count and adds a SnippetListFragment built from those same arguments. When that list
 * reports its data, onDataLoaded() fills in and reveals the item count, and snippet clicks are
 * passed on to the delegated listener.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dialog2.SheetDialogFragment
import app.extensions.isFragmentUsable
import app.format.FormattedText
import app.map.features.PagerData
import app.ui.decoration.SnippetListFragment
import app.ui.decoration.SnippetListFragment.SnippetClickListener
import app.ui.decoration.SnippetListFragment.SnippetsLoadedListener
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.BaseFragment
import de.geomobile.tourinfo.R
import app.util.DimensionUtils
import java.util.Locale
import kotlin.math.roundToInt

class ClusterSnippetFragment : SheetDialogFragment(),
    SnippetsLoadedListener,
    SnippetClickListener {

    @BaseFragment.Delegate
    private var listener: SnippetClickListener? = null

    private var countView: TextView? = null

    /**
     * The count stays hidden (GONE from onCreateView) when data is null or has no elements; it is
     * only revealed and filled once at least one element has loaded.
     */
    override fun onDataLoaded(fragment: SnippetListFragment, data: PagerData<OoiSnippet>?) {
        if (data != null && data.allElements.isNotEmpty()) {
            countView?.visibility = View.VISIBLE
            countView?.text = FormattedText.createFromResource(
                requireContext(),
                R.string.msg_itemsHereN
            )
                .setFirst(String.format(Locale.getDefault(), "%d", data.allElements.size))
                .build()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val holder = LayoutHolder.inflate(
            R.layout.fragment_cluster_map_snippet_bottom_sheet_dialog,
            inflater,
            container
        )

        // Hide count text, set it later in onDataLoaded()
        countView = holder.findView<TextView>(R.id.text_count)?.also {
            it.visibility = View.GONE
        }

        // Add list if necessary
        val existingFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as SnippetListFragment?
        if (existingFragment == null && isFragmentUsable(this)) {
            // The sheet's own arguments double as the list's arguments, since create() built them
            // with the list builder.
            val fragment = SnippetListFragment.builderFrom(requireArguments())
                .build()

            childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }

        return holder.root
    }

    /**
     * Clicks are only forwarded; with no listener set, a click does nothing here.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        listener?.onSnippetClicked(fragment, snippet)
    }

    companion object {

        @JvmStatic
        fun create(context: Context, snippetIds: List<String>): ClusterSnippetFragment {
            val listArguments = SnippetListFragment.newBuilder()
                .setIdListSource(snippetIds)
                .setNestedScrollingEnabled(true)
                .setSwipeToRefresh(false)
                .createArguments()

            // Calculate desired height for the fragment, but limit it by the screen size
            val adjustedMaxHeight = DimensionUtils.dpToPx(context, 104f) +
                DimensionUtils.dpToPx(context, 138f) * snippetIds.size
            val displayMetrics = context.resources.displayMetrics
            // Portrait height is capped at the screen height divided by 1.2, so a 2400px-tall
            // screen allows at most 2000px even when the desired height is larger.
            val maxHeightPortrait = Math.min((displayMetrics.heightPixels.toFloat() / 1.2f).roundToInt(), adjustedMaxHeight)
            val minSide = Math.min(displayMetrics.heightPixels, displayMetrics.widthPixels)
            // In landscape the cap is the shorter screen side, which is the visible height in that
            // orientation.
            val maxHeightLandscape = Math.min(minSide.toFloat().roundToInt(), adjustedMaxHeight)

            // Both caps share the bundle with the list arguments, so the sheet and its list read
            // from one argument set.
            listArguments.putInt("max_height_portrait", maxHeightPortrait)
            listArguments.putInt("max_height_landscape", maxHeightLandscape)

            val fragment = ClusterSnippetFragment()
            fragment.arguments = listArguments

            return fragment
        }
    }
}
