/*
 * Builds a "current infos" module for a loaded object: a list of the object's related conditions
 * with a "see all" button, then a divider and a gallery of the protected areas it lies in. Each
 * section is a child fragment placed in a frame. onCreate picks or restores the frame ids, and
 * onCreateView appends the frames, button and divider to the inherited container. showDetailed,
 * reached through the base class once data arrives, fills the frames and reveals the button and
 * divider. The gallery is tagged with its frame id as a string, so onDataLoaded can recognise its
 * results and append a header listing the areas' rules.
 */
package ooi.detail

import app.action.OoiAction
import app.action.OoiDetailedExtractors
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.zendelix.sdk.api.contents.related.RelatedQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailsFragment
import de.geomobile.tourinfo.R
import app.pages.EmptyStateBuilder
import app.extensions.isFragmentUsable
import app.map.features.PagerData
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.log.ViewHelpers

/**
 * Besides showing data, it takes load and click callbacks from SnippetListFragment.
 */
class CurrentInfosFragment :
    OoiDetailFragment(),
    SnippetListFragment.SnippetsLoadedListener,
    SnippetListFragment.SnippetClickListener {

    /**
     * Stays -1 until onCreate. The id is kept across recreation so that child fragments restored
     * by the fragment manager find a frame with the same id again.
     */
    private var conditionsContainerId: Int = -1
    private var protectedAreasContainerId: Int = -1
    /**
     * Created in onCreateView and kept gone until the object has more than one condition.
     */
    private var showAllButton: StandardButton? = null
    /**
     * Divider between the two sections, created hidden in onCreateView.
     */
    private var protectedAreasPlaceholder: View? = null

    override fun showDetailed(ooiDetailed: OoiDetailed) {

        // Records whether a conditions section exists, new or already attached, so the divider is
        // only shown between two real sections.
        var hasContent = false

        //region Conditions

        if ((ooiDetailed.communityInfo?.conditionCount ?: 0) > 0) {

            // Skipped when a child already occupies the container, such as after a repeated
            // emission or a restore. In that case hasContent is still set for the existing child.
            if (isFragmentUsable(this) && childFragmentManager.findFragmentById(conditionsContainerId) == null) {
                // Asks for the conditions related to this object's id, so the list loads them
                // itself rather than receiving them from here.
                val query = RelatedQuery.builder()
                    .id(ooiDetailed.id)
                    .types(RelatedQuery.Type.CONDITIONS)
                    .build()

                val emptyState = EmptyStateBuilder.create()
                    .image(R.drawable.comments_empty)
                    .message(getString(R.string.notice_no_comments))
                    .build()

                // The list shows the empty state when the query returns nothing, and
                // swipe-to-refresh is off.
                val fragment = SnippetListFragment.newBuilder()
                    .setRelatedSource(query).setEmptyViewConfiguration(emptyState)
                    .setSwipeToRefresh(false).setNestedScrollingEnabled(false)
                    .setMode(1)
                    .build()

                childFragmentManager.beginTransaction()
                    .replace(conditionsContainerId, fragment)
                    .commit()

                hasContent = true
            } else if (isFragmentUsable(this)) {
                hasContent = true
            }
        }

        // A count of 1 keeps the button gone and 2 shows it. Nothing here hides it again
        // afterwards.
        if ((ooiDetailed.communityInfo?.conditionCount ?: 0) > 1) {
            showAllButton?.visibility = View.VISIBLE
        }

        //endregion

        //region Protected areas

        val protectedAreaIds = OoiDetailedExtractors.protectedAreaIds(ooiDetailed)

        // The divider separates the two sections and only appears when a conditions list is
        // present.
        if (hasContent && protectedAreaIds.size > 0) {
            protectedAreasPlaceholder?.visibility = View.VISIBLE
        }

        if (protectedAreaIds.size > 0) {
            if (isFragmentUsable(this) && childFragmentManager.findFragmentById(protectedAreasContainerId) == null) {
                // The gallery hides itself when its list turns out empty. It wraps a vertical list
                // loaded from the extracted id list rather than from a query.
                val fragment = OoiSnippetsGalleryFragment.newBuilder()
                    .setHeaderTitle(getString(R.string.protectedAreas))
                    .setHeaderSubtitle(getString(R.string.tour_inProtectedAreas))
                    .setAutoHideIfEmpty(true)
                    .setUseLargeHeaderPadding(true)
                    .setListBuilder(
                        SnippetListFragment.newBuilder()
                            .setIdListSource(protectedAreaIds)
                            .setSwipeToRefresh(false)
                            .setNestedScrollingEnabled(false)
                            .setOrientation(LinearLayoutManager.VERTICAL)
                    )
                    .build()

                // The tag is the frame id as text, which onDataLoaded compares against to
                // recognise this gallery's results.
                childFragmentManager.beginTransaction()
                    .replace(protectedAreasContainerId, fragment, protectedAreasContainerId.toString())
                    .commit()
            }
        }

        //endregion
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A saved bundle always holds both keys, written in onSaveInstanceState. Only a fresh
        // creation draws new ids from View.generateViewId.
        conditionsContainerId = savedInstanceState?.getInt("conditions_fragment_container_id") ?: View.generateViewId()
        protectedAreasContainerId = savedInstanceState?.getInt("protected_areas_fragment_container_id") ?: View.generateViewId()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // Views are appended in order: conditions frame, see-all button, divider, then
        // protected-areas frame. That order is the order they appear on screen.
        this.container?.addView(FrameLayout(requireContext()).apply { id = conditionsContainerId }, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        showAllButton = StandardButton(requireContext()).apply {
            text = getString(R.string.seeAll)
        }
        showAllButton?.setOnClickListener { v -> onSeeAllClicked(v) }
        showAllButton?.let {
            ViewHelpers.addViewWithParams(this.container, it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply {
                    gravity = Gravity.CENTER
                })
        }

        showAllButton?.visibility = View.GONE

        protectedAreasPlaceholder = ViewHelpers.addDivider(requireContext(), this.container)
        protectedAreasPlaceholder?.visibility = View.GONE

        this.container?.addView(FrameLayout(requireContext()).apply { id = protectedAreasContainerId }, LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        return view
    }

    /**
     * Stores both frame ids for onCreate to reuse after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("conditions_fragment_container_id", conditionsContainerId)
        outState.putInt("protected_areas_fragment_container_id", protectedAreasContainerId)

        super.onSaveInstanceState(outState)
    }

    /**
     * Goes through the base class, so nothing happens when no action listener is set.
     */
    private fun onSeeAllClicked(view: View) {
        performAction(OoiAction.OPEN_CONDITIONS)
    }

    /**
     * The conditions list is committed without a tag. A list nested in the gallery has none of its
     * own either, so the parent gallery's tag is used. Only the gallery's results therefore match
     * below.
     */
    override fun onDataLoaded(listFragment: SnippetListFragment?, pagerData: PagerData<OoiSnippet>?) {
        val tag = listFragment?.tag
            ?: (listFragment?.parentFragment as? OoiSnippetsGalleryFragment)?.tag

        if (tag == protectedAreasContainerId.toString()) {
            // Returns when no page data came with the callback.
            val snippets = pagerData?.allElements ?: return

            // Only region snippets contribute. For rule titles [A, B] and [B, null], the result is
            // [A, B].
            val rules = snippets.mapNotNull { it as? RegionSnippet }
                .flatMap { it.protectedAreaInfo?.rules?.mapNotNull { tag -> tag.title }.orEmpty() }
                .distinct()

            // The header is appended at the end of the container, after the protected-areas frame,
            // with rules separated by "<br>".
            ViewHelpers.addHeaderDescriptionOnly(
                requireContext(),
                container,
                R.string.protectedArea_rules,
                rules.joinToString("<br>"),
                true
            )
        }
    }

    /**
     * Opens the full details of the clicked snippet by its id and type. A null snippet is ignored.
     */
    override fun onSnippetClicked(listFragment: SnippetListFragment?, snippet: OoiSnippet?) {
        snippet?.let { navigator.openFragment(OoiDetailsFragment.newInstanceForId(it.id, it.type), null) }
    }

    companion object {

        @JvmStatic
        fun hasCurrentInfos(ooiDetailed: OoiDetailed): Boolean {

            // Mirrors the two cases in which showDetailed adds content. No protected areas and a
            // missing or zero condition count give false.
            return OoiDetailedExtractors.protectedAreaIds(ooiDetailed).isNotEmpty() || (ooiDetailed.communityInfo?.conditionCount ?: 0) > 0
        }

        @JvmStatic
        fun createInstance(): CurrentInfosFragment {

            // Only the module title is passed. The object's id comes from the parent's arguments,
            // which the base class reads first.
            return CurrentInfosFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.currentInfos)
                }
            }
        }
    }
}
