package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentManager
import app.action.KnowledgePageSliderDialogFragment
import app.map.features.PagerData
import app.menu.OoiNavigation
import app.ooi.source.FilterSearchQuery
import app.ooi.source.OoiDataSource
import app.ui.decoration.SnippetListFragment
import com.google.android.material.tabs.TabLayout
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.filter.FilterSuggestion
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.map.SpeedDialOptions
import de.geomobile.tourinfo.R
import filterpanel.FilterItem
import filterpanel.FilterPanelFragment
import filterpanel.FilterSuggestionItem

/**
 * A list of contents (a [SnippetListFragment] built from the arguments) with the same contents on
 * the map; tabs switch between the list and the map when both are offered. Once a filter query's list
 * has loaded, a filter panel (the filter bar) offers the filter module and the page's filter suggestions.
 */
open class MapListModuleFragment : MapNavigationFragment(), SnippetListFragment.SnippetsLoadedListener, FilterModuleFragment.Listener,
    FilterPanelFragment.Listener, KnowledgePageSliderDialogFragment.Callback, SnippetListFragment.SnippetClickListener {

    enum class NavigationItem(val tag: String, val textRes: Int, val iconRes: Int) {
        MAP("navigation_item_map", R.string.map, R.drawable.ic_map_24dp),
        LIST("item_list", R.string.list, R.drawable.ic_list_48dp),
    }

    open val navigationItems: Array<NavigationItem> get() = parseNavigationItems(arguments)

    /** The key of the module (its source), for tracking. */
    open val moduleKey: String? get() = arguments?.getString(ARG_SOURCE)

    open val isRootItem: Boolean get() = arguments?.getBoolean(ARG_IS_ROOT) ?: false

    /** The switch between list and map shows when both are offered. */
    open val isMapSwitchVisible: Boolean get() = navigationItems.size > 1

    open val pageSize: Int get() = arguments?.getInt(ARG_INITIAL_COUNT)?.takeIf { it > 0 } ?: 50

    val ooiListFragment: SnippetListFragment? get() = if (isAdded) childFragmentManager.findFragmentByTag(TAG_LIST) as? SnippetListFragment else null

    fun hasOoiListFragment() = ooiListFragment != null

    /** Where the list's contents come from: the shown list's, else the arguments'. */
    val dataSource: OoiDataSource? get() = ooiListFragment?.arguments?.let { SnippetListFragment.SnippetListBuilder(it).dataSource }
        ?: listArguments?.let { SnippetListFragment.SnippetListBuilder(it).dataSource }

    /** The list's arguments, held with the module's own; null without a data source. */
    private val listArguments: Bundle? get() = arguments?.takeIf { SnippetListFragment.SnippetListBuilder(it).dataSource != null }

    val isListShown: Boolean get() = navController?.isSelected(NavigationItem.LIST.tag) == true

    /** Whether the module puts items into the options menu. */
    open fun supportsOptionsMenu(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(supportsOptionsMenu())
        // The list is added and popped on the child back stack after its transaction runs; the view state reads it then.
        // Back that pops the list (the map search's) leaves the map, so the map's item is selected again; the list's contents leave the map
        // (first commit: a null list sets the map to null), and its filter panel goes with it, the insets updated without its bar once removed.
        // A list that was not there yet (the map search's first, added after the pop of its suggestions) keeps the list's item.
        hadList = ooiListFragment != null
        childFragmentManager.addOnBackStackChangedListener {
            val listGone = hadList && ooiListFragment == null
            hadList = ooiListFragment != null
            if (view == null) return@addOnBackStackChangedListener
            if (ooiListFragment == null) {
                if (isListShown && listGone) navController?.selectAndNotify(NavigationItem.MAP.tag, false)
                if (listGone) snippetViewModel.setSnippetList(null, null)
                filterPanelFragment?.let { childFragmentManager.beginTransaction().remove(it).commit(); handler.post { insetsProvider?.update() } }
            }
            updateViewState(true)
        }
    }

    /** Whether the list was there at the child back stack's last change. */
    private var hadList = false

    private val filterPanelFragment: FilterPanelFragment? get() = childFragmentManager.findFragmentByTag(TAG_FILTER_PANEL) as? FilterPanelFragment

    /** A filter suggestion of the panel was picked. */
    override fun onFilterSuggestionSelected(item: FilterItem) {
        (item as? FilterSuggestionItem)?.getFilterSuggestion()?.let { onFilterSuggestionSelected(it) }
    }

    /** A filter suggestion was picked: the list (and so the map) shows the contents with it turned on, or off when it was on. */
    open fun onFilterSuggestionSelected(filter: FilterSuggestion) {
        val source = dataSource ?: return
        showList(FilterSuggestionItem(filter, (source as? FilterSearchQuery)?.filterQuery).applyTo(source))
    }

    /** The panel's filter button opens the filter module over the module, on the back stack. */
    override fun showFilterModule() {
        val source = dataSource ?: return
        childFragmentManager.beginTransaction()
            .add(R.id.filter_module_container, FilterModuleFragment.newInstance(source, false), TAG_FILTER_MODULE)
            .addToBackStack(TAG_FILTER_MODULE)
            .commit()
    }

    /** The filter bar spans the width; modules with an action menu beside it make room for it. */
    open fun updateFilterPanelMargins(actionMenu: Menu?) = setFilterPanelMargins(0, 0, 0, 0)

    fun setFilterPanelMargins(start: Int, top: Int, end: Int, bottom: Int) {
        val bar = getFilterBar() ?: return
        (bar.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.setMargins(start, top, end, bottom); bar.layoutParams = it }
    }

    /** Updates the views for the module becoming the active one (or not); the switch shows where the page now has a list to switch to. */
    open fun updateViewState(active: Boolean) {
        setAccessibilityImportance(active)
        setButtonsVisible(active)
    }

    /** An inactive module hides its views from accessibility services. */
    open fun setAccessibilityImportance(visible: Boolean) {
        view?.importantForAccessibility = if (visible) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    /** The switch between list and map shows where it is offered and the page has a list to switch to (the map search has one only
     *  once a search has run). */
    private val isSwitchShown: Boolean get() = isMapSwitchVisible && dataSource != null

    /** Shows or hides the switch between list and map; the list follows (without the switch it stays). */
    open fun setButtonsVisible(visible: Boolean) {
        view?.findViewById<View>(R.id.tab_layout)?.visibility = if (visible && isSwitchShown) View.VISIBLE else View.GONE
        navController?.selectedTag?.let { onNavigationItemSelected(it) }
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    override fun onOpenRequested(fragment: KnowledgePageSliderDialogFragment) {}

    override fun onCloseRequested(fragment: KnowledgePageSliderDialogFragment) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_map_list_module, container, false)
        view.findViewById<View>(R.id.app_bar_start).findViewById<Toolbar>(R.id.toolbar).let { toolbar ->
            setupToolbar(toolbar)
            arguments?.getString(ARG_SOURCE)?.let { setTitle2(it) }
        }
        val list = listArguments
        if (list != null && NavigationItem.LIST in navigationItems && childFragmentManager.findFragmentByTag(TAG_LIST) == null) {
            val fragment = SnippetListFragment.SnippetListBuilder(list).build()
            childFragmentManager.beginTransaction().add(R.id.fragment_container_list, fragment, TAG_LIST).commit()
        }
        setNavigationItemListener { tag, _, _ -> onNavigationItemSelected(tag) }
        markInitialized(view)
        return view
    }

    /** The map tab shows the list's contents on the map, the list hidden; the list tab shows the list again. Where the page
     *  shows no tabs (split screen, the map search's bar) its list stays. */
    private fun onNavigationItemSelected(tag: String) {
        val map = tag == NavigationItem.MAP.tag && !isSplitScreenActive && view?.findViewById<View>(R.id.tab_layout)?.isVisible == true
        view?.findViewById<View>(R.id.fragment_container_list)?.isVisible = !map
        if (map) mapHost?.onMapTabSelected()
    }

    /** A view made again (Back from a page over the module) shows the state of the list it still holds. */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateViewState(true)
    }

    override fun createNavController(): NavItemController {
        val items = navigationItems.map { NavItem(it.textRes, it.iconRes, it.tag) }
        val tabs = requireView().findViewById<TabLayout>(R.id.tab_layout)
        tabs.visibility = if (isSwitchShown) View.VISIBLE else View.GONE
        return TabNavItem(tabs, items)
    }

    /** The first offered item; a page given its list without offered items (My tracks, My photos, My plans) opens on the list. */
    override fun getDefaultTag(): String =
        (if (arguments?.containsKey(ARG_NAVIGATION) != true && listArguments != null) NavigationItem.LIST else navigationItems.first()).tag

    /** The room MapModuleFragment.applyInsetsPadding keeps at the page's foot for the bottom bar (on resume only), put aside while
     *  MainActivity.update hides the bar (a fullscreen map, the map search's open suggestions); 0 while kept. */
    private var foot = 0

    /** MainActivity.update asks for this config as it moves the bar: while the bar is away the page gives up its foot, so the
     *  suggestions reach the screen's foot and take the touches there; the map's snippet card waits under the suggestions
     *  (MapSearchFragment.isBottomBarItem). */
    override fun createMapConfig(): SpeedDialOptions = super.createMapConfig().also {
        val page = view ?: return@also
        snippetsContainer?.isVisible = isSnippetShown && !(super.isBottomBarItem && !isBottomBarItem)
        val barShown = (bottomBarHost() ?: return@also).bottomBarTranslation == 0
        if (super.isBottomBarItem && !barShown && page.paddingBottom > 0) { foot = page.paddingBottom; page.updatePadding(bottom = 0) }
        else if (barShown && foot > 0) { page.updatePadding(bottom = foot); foot = 0 }
    }

    /** The filter module closes, and the list shows the filtered contents from the start. */
    override fun onFilterChanged(fragment: FilterModuleFragment, dataSource: OoiDataSource) {
        childFragmentManager.popBackStack(TAG_FILTER_MODULE, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        showList(dataSource)
    }

    private fun showList(dataSource: OoiDataSource) {
        val args = ooiListFragment?.arguments ?: listArguments ?: return
        val list = SnippetListFragment.SnippetListBuilder(args).setDataSource(dataSource).build()
        childFragmentManager.beginTransaction().replace(R.id.fragment_container_list, list, TAG_LIST).commit()
    }

    /**
     * The list's contents go on the map, which shows them all, and the switch between list and map shows. A filter query's list gets the filter panel with the page's
     * suggestions. A filter narrows only a filter query (FilterModuleFragment, FilterSuggestionItem), so the other sources
     * (id lists, content queries, lists, saved contents) offer no filter, and their list starts below the app bar.
     */
    override fun onDataLoaded(fragment: SnippetListFragment, data: PagerData<OoiSnippet>) {
        val source = dataSource
        if (source is FilterSearchQuery) {
            val panel = filterPanelFragment ?: FilterPanelFragment.newInstance(false, "", true).also {
                childFragmentManager.beginTransaction().add(R.id.filter_panel_container, it, TAG_FILTER_PANEL).commit()
                // Once added, its bar is moved below the app bar by the insets update (MapNavigationFragment.createMapConfig).
                handler.post { insetsProvider?.update() }
            }
            panel.setFilterData(source, data)
        } else {
            view?.findViewById<View>(R.id.fragment_container_list)?.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = 0 }
        }
        setButtonsVisible(true)
        snippetViewModel.setSnippetList(data.allElements, computeBoundingBox(data))
    }

    /** The box around the contents' points; null without any. */
    open fun computeBoundingBox(pagerData: PagerData<OoiSnippet>): BoundingBox? {
        val points = pagerData.allElements.mapNotNull { it.point }
        return if (points.isEmpty()) null else BoundingBox.builder().points(points).build()
    }

    companion object {
        private const val ARG_SOURCE = "module_source"
        private const val ARG_IS_ROOT = "module_is_root"
        private const val ARG_INITIAL_COUNT = "module_initial_count"
        private const val ARG_NAVIGATION = "navigation_view_items"
        private const val ARG_MENU = "module_toolbar_menu_id"
        private const val TAG_LIST = "ooi_list_fragment"
        private const val TAG_FILTER_PANEL = "filter_panel_fragment"
        private const val TAG_FILTER_MODULE = "filter_module_fragment"

        /** Offers [items] (map, list) in the arguments under [key]. */
        @JvmStatic
        fun putNavigationItems(arguments: Bundle, key: String, items: Collection<NavigationItem>) =
            arguments.putStringArray(key, items.map { it.name }.toTypedArray())

        @JvmStatic
        fun parseNavigationItems(arguments: Bundle?): Array<NavigationItem> =
            parseNavigationItems(arguments, ARG_NAVIGATION)?.takeIf { it.isNotEmpty() }?.toTypedArray() ?: arrayOf(NavigationItem.MAP, NavigationItem.LIST)

        /** The items stored under the key; null without any. */
        @JvmStatic
        fun parseNavigationItems(arguments: Bundle?, key: String): List<NavigationItem>? =
            arguments?.getStringArray(key)?.mapNotNull { name -> NavigationItem.values().find { it.name == name } }

        /** The arguments: title (source), root module, toolbar menu (the third int: its callers pass a menu, 0 for none), offered items (map and list when null) and the list. */
        @JvmStatic
        fun createArguments(
            source: String?, isRoot: Boolean, initialCount: Int,
            navigationItems: Array<NavigationItem>?, snippetListBuilder: SnippetListFragment.SnippetListBuilder?,
        ) = Bundle().apply {
            putString(ARG_SOURCE, source)
            putBoolean(ARG_IS_ROOT, isRoot)
            putInt(ARG_MENU, initialCount)
            navigationItems?.let { putNavigationItems(this, ARG_NAVIGATION, it.asList()) }
            snippetListBuilder?.let { putAll(it.createArguments()) }
        }

        @JvmStatic
        fun newInstance(
            title: String?, isRoot: Boolean, navigationItems: Array<NavigationItem>?, snippetListBuilder: SnippetListFragment.SnippetListBuilder?,
        ) = MapListModuleFragment().apply { arguments = createArguments(title, isRoot, 0, navigationItems, snippetListBuilder) }

        /** A list of the given contents, with the map. */
        @JvmStatic
        fun newInstanceWithSnippets(title: String?, snippetListBuilder: SnippetListFragment.SnippetListBuilder) =
            newInstance(title, false, null, snippetListBuilder)

        /** Comments: a list only. */
        @JvmStatic
        fun getComments(title: String?, isRoot: Boolean, snippetListBuilder: SnippetListFragment.SnippetListBuilder) =
            newInstance(title, isRoot, arrayOf(NavigationItem.LIST), snippetListBuilder)

        /** Facilities with their create menu. */
        @JvmStatic
        fun getFacilities(title: String?, isRoot: Boolean, menuRes: Int, snippetListBuilder: SnippetListFragment.SnippetListBuilder) =
            newInstance(title, isRoot, null, snippetListBuilder).apply { requireArguments().putInt(ARG_MENU, menuRes) }

        /** Regions: a list only. */
        @JvmStatic
        fun getRegions(title: String?, snippetListBuilder: SnippetListFragment.SnippetListBuilder) =
            newInstance(title, false, arrayOf(NavigationItem.LIST), snippetListBuilder)
    }
}
