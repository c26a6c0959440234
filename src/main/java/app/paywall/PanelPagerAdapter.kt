/*
 * Feeds a ViewPager with one page per KnowledgePage and, when trailingPage is set, one more
 * ComparePanelView page at the end. Created views are kept in a five-entry LRU cache keyed by
 * position. instantiateItem re-adds a cached view instead of rebuilding it, and updateVisibility
 * and updatePanelPadding reach only the pages still in that cache. setPanels replaces the data,
 * clears the cache and forces every page to be rebuilt.
 */
package app.paywall

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage
import com.zendelix.sdk.utils.LruMemoryCache
import androidx.viewpager.widget.PagerAdapter as a_2

class PanelPagerAdapter(
        private val context: Context
): a_2() {

    /**
     * List of known panels
     */
    var panels: List<KnowledgePage>? = null

    /**
     * Whether an extra trailing page follows right behind the actual panels.
     */
    private var trailingPage: Boolean = true

    private val panelCache = LruMemoryCache<Int, BasePanelView>(5)

    fun isTrailingPage(): Boolean = trailingPage

    fun updateVisibility(index: Int) {
        // Only cached pages are told; the one at index gets true and every other cached page gets
        // false.
        panelCache.snapshot().forEach { (pageIndex, panel) ->
            panel.setVisibleFlag(pageIndex == index)
        }
    }

    fun updatePanelPadding(index: Int, height: Int) {
        panelCache.get(index)?.apply {
            bottomPlaceholderHeight = height
        }
    }

    fun setPanels(panels: List<KnowledgePage>, trailingPage: Boolean) {
        this.panels = panels
        this.trailingPage = trailingPage

        // Clearing the cache stops views bound to the old list from being reused at the same
        // positions.
        panelCache.evictAll()
        notifyDataSetChanged()
    }

    /**
     * Example: three panels with trailingPage true give 4, where positions 0 to 2 are panels and 3
     * is the compare page. With no panels set, the count is 1 or 0.
     */
    override fun getCount(): Int =
        (panels?.size ?: 0).let { elementCount ->
            if (trailingPage) elementCount + 1 else elementCount
        }

    override fun destroyItem(container: ViewGroup, position: Int, panel: Any) {
        // The view stays in the cache, so instantiateItem can add it back if the page returns
        // before it is evicted.
        container.removeView(panel as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean = (view === obj)

    /**
     * POSITION_NONE makes the pager drop every page on notifyDataSetChanged and ask
     * instantiateItem again.
     */
    override fun getItemPosition(obj: Any): Int = a_2.POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val panel = panelCache.get(position)
        if (panel != null) {
            container.addView(panel)
            return panel
        }

        // The plain View placeholders returned from here on are not cached, so they are created
        // anew each time.
        val panels = this.panels ?: return View(context)

        if (position >= panels.size) {
            val comparePanelView = ComparePanelView(context, null)
            panelCache.set(position, comparePanelView)
            container.addView(comparePanelView)
            return comparePanelView
        }

        val newPanel = panels[position] ?: return View(context)
        val image = newPanel.images?.getOrNull(0)

        // A first image with an external video URL wins. Otherwise a primary image id is required,
        // and a panel with neither gets an empty placeholder.
        val view =
            if (image?.videoInfo?.externalVideoUrl != null) VideoPanelView(context, null)
            else {
                if (newPanel.primaryImage?.id != null) {
                    PanelPageView(context, null)
                } else {
                    return View(context)
                }
            }

        view.bind(newPanel)
        panelCache.set(position, view)
        container.addView(view)

        return view
    }
}
