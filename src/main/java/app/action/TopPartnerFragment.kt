/*
 * Embeds a gallery of recommended objects near a given object, sized to a random number of rows
 * (one to four) times the number of grid columns that fit the screen width. onCreateView returns
 * no view when the app components are missing or disabled, or when the id or type argument is
 * absent. Otherwise it wraps a nearby-query SnippetListFragment in an OoiSnippetsGalleryFragment
 * and places it in the container. The implemented listener methods open tapped snippets or the
 * full list and hide the legal hint when nothing loaded.
 */
package app.action

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import app.map.features.PagerData
import app.map.features.RecommendedOois
import com.zendelix.showcase.framework.BaseFragment
import app.menu.OoiNavigation
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import com.zendelix.sdk.api.nearby.NearbyQuery
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.OAApplication
import de.geomobile.tourinfo.R
import kotlin.math.floor
import kotlin.random.Random

class TopPartnerFragment : BaseFragment(),
        OoiSnippetsGalleryFragment.OnSeeAllClickListener,
        SnippetListFragment.SnippetClickListener,
        SnippetListFragment.SnippetsLoadedListener {

    companion object {
        @JvmStatic fun newInstance(ooiId: String, ooiType: OoiType): TopPartnerFragment = TopPartnerFragment().apply {
            arguments = Bundle().apply {
                putString("ooi_id", ooiId)
                putSerializable("ooi_type", ooiType)
            }
        }
    }

    private var legalHintView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null here means the fragment shows no view at all while components are
        // unavailable or disabled.
        val componentsDeferred = OAApplication.getComponents(context)
        if (componentsDeferred == null || !componentsDeferred.isEnabled) return null
        val holder = LayoutHolder.inflate(R.layout.fragment_top_partner_grid, inflater, container)

        val ooiId = arguments?.getString("ooi_id")
        // The safe cast yields null for a missing or non-OoiType value, which then skips the
        // gallery.
        val ooiType = arguments?.getSerializable("ooi_type") as? OoiType

        legalHintView = holder.findView(R.id.top_partner_legal_hint)

        if (ooiId != null && ooiType != null) {
            // The fallback of 1 avoids dividing by zero when there is no context.
            val gridItemSize = context?.resources?.getDimensionPixelSize(R.dimen.snippet_mode_gallery_large_image_width) ?: 1
            // random number of rows, from 1 to 4
            val itemRows = Random.nextInt(1, 5)
            // number of columns that fit into the screen width
            val columnCount = floor((context?.resources?.displayMetrics?.widthPixels ?: 1) / gridItemSize.toDouble()).toInt()
            // Example: a 1080 px screen with 300 px items fits floor(3.6) = 3 columns, and with 2
            // random rows at most 6 items are shown; a screen narrower than one item gives 0
            // columns and a limit of 0.
            val itemsTotalCount = columnCount * itemRows

            // The nearby query asks only for the recommendations category around this id and type,
            // with swipe-refresh, nested scrolling and ads turned off, and the gallery hides
            // itself when it is empty.
            val galleryFragment: OoiSnippetsGalleryFragment = OoiSnippetsGalleryFragment.newBuilder()
                    .setListBuilder(
                            SnippetListFragment.newBuilder()
                                    .setMode(16)
                                    .setNearbySource(NearbyQuery.builder()
                                            .id(ooiId)
                                            .type(ooiType)
                                            .categories(CollectionUtils.wrap(RecommendedOois.RecommendedType.RECOMMENDATIONS.rawValue))
                                            .build())
                                    .setSwipeToRefresh(false)
                                    .setNestedScrollingEnabled(false)
                                    .setOrientation(LinearLayoutManager.VERTICAL)
                                    .setEnableAds(false)
                                    .setMaxVisibleItems(itemsTotalCount))
                    .setHeaderTitle(getString(R.string.tour_nearbyClassifiedPois))
                    .setAutoHideIfEmpty(true)
                    .setHeaderShowButton(false)
                    .build()

            // Using replace rather than add means a new onCreateView swaps out any earlier gallery
            // in the container instead of stacking another one.
            childFragmentManager.beginTransaction()
                    .replace(R.id.top_partner_gallery_container, galleryFragment, "top_partner_recommendation_list_fragment")
                    .commit()
            return holder.root
        }
        return null
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        OoiNavigation.showRepositoryList(this, fragment)
    }

    override fun onDataLoaded(fragment: SnippetListFragment, pagerData: PagerData<OoiSnippet>?) {
        // A null pagerData counts as 0 loaded items; the hint is only ever hidden here and never
        // shown again by this fragment.
        if ((pagerData?.pager?.getTotalCount() ?: 0) < 1) {
            legalHintView?.isVisible = false
        }
    }

}
