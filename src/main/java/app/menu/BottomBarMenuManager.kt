/*
 * Turns Android menu items into module fragments, reading each item's settings from a string-array
 * resource with the same entry name as the item id: the first entry is a module type and the
 * optional second entry is a JSON object config. registerMenu must run before anything else,
 * because every lookup searches only the menus stored in `menus`, in registration order. Fragment
 * creation flows from createFragment or createFragmentForProjectMenu into createModuleFragment,
 * which builds a type-specific fragment and merges a Bundle of arguments into it. Items can later
 * be shown, hidden, retitled or re-iconed by module type, with `originalMenus` supplying restore
 * values and listeners told when visibility changes.
 */
package app.menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.core.util.Pair
import androidx.core.view.forEach
import androidx.core.view.iterator
import app.common.ContainerFragment
import app.common.EmergencyCallFragment
import app.consent.CategoryTreeFragment
import app.consent.DiscoverPageFragment
import app.consent.OoiPickerModule
import app.consent.PrivacyFragment
import app.consent.TeamActivitiesListFragment
import app.log.ResourceHelper
import app.purchase.PurchaseManager
import app.ui.decoration.SnippetListFragment
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.avalanchereport.AvalancheReportQuery
import com.zendelix.sdk.api.filter.FilterQueryX
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.modules.ProjectModuleX
import com.zendelix.sdk.objects.filter.Parameter
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.modules.ModuleType
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.modules.ChallengesRecommendedModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapSearchFragment
import com.zendelix.showcase.modules.MyPageFragment
import com.zendelix.showcase.modules.OoiDetailsFragment
import com.zendelix.showcase.modules.SocialGroupsFragment
import com.zendelix.showcase.modules.TourPlannerModuleFragment
import com.zendelix.showcase.modules.TrackRecorderModuleFragment
import com.zendelix.showcase.modules.WebViewModuleFragment
import com.zendelix.showcase.settings.SettingsFragment
import de.geomobile.tourinfo.R
import java.io.IOException

/**
 * A manager for bottom bar menu items.
 */
class BottomBarMenuManager(private val context: Context) {

    /**
     * Subclassing TypeReference keeps the generic `List<Parameter>` type available at runtime, so
     * Jackson's convertValue in the SEARCH branch produces typed Parameter objects rather than
     * maps.
     */
    private class ParameterListType : TypeReference<List<Parameter>>()

    /**
     * Keyed by menu resource id. Insertion order matters: createFragment, findMenuItem and
     * findItemByType take the first registered menu that holds a matching item.
     */
    val menus = LinkedHashMap<Int, Menu>()
    /**
     * Holds a freshly inflated, untouched copy of each registered menu under the same key, so
     * applyTitleAndIcon can restore titles and icons after they were overridden.
     */
    private val originalMenus = LinkedHashMap<Int, Menu>()

    /**
     * Notified only by updateItemsVisibility. addListener keeps each listener in here at most
     * once.
     */
    private val listeners = ArrayList<MenuListener>()

    /**
     * Read only by the non-bottom-bar SEARCH branch of createModuleFragment. While it is null,
     * that branch passes no map interaction to the map fragment.
     */
    private var mapListener: MapModuleFragment.MapHost? = null

    /**
     * Checks all enabled menu items for their module type, disables them if the type can't be
     * parsed or applies a default icon otherwise, then registers the menu in [menus].
     *
     * @param menu the menu to register
     */
    fun registerMenu(@MenuRes menuId: Int, menu: Menu) {
        // Uses the androidx Menu iterator, which visits every item of this menu in index order.
        for (menuItem in menu) {
            // Items that start hidden or disabled are not checked at all, so they keep their icon
            // and state even when their config is broken.
            if (!menuItem.isEnabled || !menuItem.isVisible) {
                continue
            }

            // 0 means no array resource shares the item's entry name. Such items are left as
            // declared in the menu XML.
            val arrayId = resolveConfigId(menuItem.itemId)
            if (arrayId == 0) {
                continue
            }

            val stringArray = context.resources.getStringArray(arrayId)
            // getOrNull turns an empty array into a null type, which then takes the disable path
            // below.
            val moduleType = parseModuleType(stringArray.getOrNull(0))

            if (moduleType != null) {
                applyDefaultIcon(menuItem, moduleType)
            } else {
                // Hiding and disabling an item with an unknown type matters because createFragment
                // would find no type for it and return null.
                menuItem.isEnabled = false
                menuItem.isVisible = false
            }
        }

        // Register menu
        menus[menuId] = menu

        // Remember the unaltered default menu
        originalMenus[menuId] = PopupMenuHolder(context).setMenuResource(menuId).menu
    }

    /**
     * Creates a new module fragment based on the passed [MenuItem].
     * The menu item must be registered previously by using [.registerMenu].
     *
     * @param menuItemId the ID of the menu item
     * @return the fragment or `null` if no
     * fragment can be created
     */
    fun createFragment(@IdRes menuItemId: Int): MapModuleFragment? {
        // Menus are tried in registration order. If the item's array is missing or its type does
        // not parse, the search moves on to later menus instead of failing at once.
        for (menu in menus.values) {
            val menuItem = menu.findItem(menuItemId) ?: continue

            val arrayId = resolveConfigId(menuItem.itemId)
            if (arrayId == 0) {
                continue
            }

            val stringArray = context.resources.getStringArray(arrayId)
            // The optional second entry is the JSON config. parseConfig yields null when that
            // entry is absent, blank, not valid JSON, or not a JSON object.
            val moduleType = parseModuleType(stringArray.getOrNull(0)) ?: continue

            return createFragmentForItem(menuItem, moduleType, parseConfig(stringArray.getOrNull(1)))
        }

        // Reached when no registered menu contains the id, or when every match lacked a usable
        // type.
        return null
    }

    /**
     * Returns the matching menu item (from the bottom bar menu) for the given project menu or `null`.
     *
     * If the `resources.xml` contains several menu items with the same [MenuType]
     * we will always return the menu item that has the smaller index value in the menu.
     *
     * @param menu the menu
     * @return the found menu item or `null`
     * @see MenuType
     */
    fun findAppMenuItem(menu: com.zendelix.sdk.objects.project.menu.Menu): MenuItem? {
        // Menus rejected by MenuConfigs.isSupported never reach the type check.
        if (!isProjectMenuSupported(menu)) {
            return null
        }

        // Identity comparison on the enum constant: only project menus of type APP can map to a
        // bottom bar entry.
        if (menu.getMenuType() !== com.zendelix.sdk.objects.project.menu.Menu.MenuType.APP) {
            return null
        }

        val menuConfig = MenuConfigs.fromMenu(menu) ?: return null

        // Only the type from the project menu is used. The match is made against the bottom bar,
        // not against the menu the project entry came from.
        return findBottomBarItem(menuConfig.type)
    }

    /**
     * Returns the bottom bar menu item or `null` for the given [MenuType].
     *
     * @param menuType the menu type
     * @return the found MenuItem or `null` if not found
     */
    fun findBottomBarItem(menuType: MenuType?): MenuItem? {
        // Accepting null lets findBottomBarItemById pass getModuleType's result straight through.
        if (menuType == null) {
            return null
        }

        // Returns null if the bottom bar menu resource was never registered.
        val bottomBarMenu = menus[R.menu.appbuilder__menu__bottom_bar] ?: return null

        // Returns the first bottom bar item, by index, whose configured type matches. Unlike
        // findItemByType, this does not skip hidden or disabled items.
        for (menuItem in bottomBarMenu) {
            if (menuType === getModuleType(menuItem.itemId)) {
                return menuItem
            }
        }

        return null
    }

    /**
     * Returns the registered [MenuItem] with the given id.
     *
     * @param menuItemId a [@IdRes][IdRes]
     * @return the [MenuItem] or `null`
     */
    fun findMenuItem(@IdRes menuItemId: Int): MenuItem? {
        // The first registered menu holding the id wins, even if later menus also contain it.
        for (menu in menus.values) {
            val menuItem = menu.findItem(menuItemId) ?: continue

            return menuItem
        }

        return null
    }

    /**
     * Convenience method for looking up a `MenuType` for a given `itemId`.
     *
     * @param itemId the id of the item to lookup
     * @return the `MenuType` or null
     */
    fun getModuleType(@IdRes itemId: Int): MenuType? {
        // An id that sits in no registered menu gives null, even when a matching array resource
        // exists.
        val menuItem = findMenuItem(itemId) ?: return null

        // resolveConfigId depends only on the id, so the config is the same whichever menu
        // supplied the item.
        val arrayId = resolveConfigId(menuItem.itemId)
        if (arrayId == 0) {
            return null
        }

        val config = context.resources.getStringArray(arrayId)
        return parseModuleType(config.getOrNull(0))
    }

    /**
     * Map the itemId onto a resource array id, return 0 if not found.
     */
    private fun resolveConfigId(itemId: Int): Int {
        // Android's getResourceEntryName throws Resources.NotFoundException for an id that is not
        // a resource. For an item whose entry name is `foo`, getIdentifier looks up the array
        // resource `foo` and returns 0 when there is none.
        val entryName = context.resources.getResourceEntryName(itemId)
        return context.resources.getIdentifier(entryName,
                "array", context.packageName)
    }

    /**
     * Scans every registered menu, not just the bottom bar, and skips hidden or disabled items. It
     * returns the first enabled, visible item of the given type in registration order, then index
     * order.
     */
    fun findItemByType(type: MenuType): MenuItem? {
        menus.values.forEach { menu ->
            menu.forEach { menuItem ->
                if (!menuItem.isEnabled || !menuItem.isVisible) {
                    // The label resolves to the innermost forEach, so only this item is skipped
                    // and the scan continues with the next item.
                    return@forEach
                }

                val arrayId = resolveConfigId(menuItem.itemId)
                if (arrayId == 0) {
                    return@forEach
                }

                val config = context.resources.getStringArray(arrayId)
                val moduleType = parseModuleType(config.getOrNull(0))

                if (type === moduleType) {
                    // Both forEach calls are inline, so this return leaves findItemByType itself,
                    // not just the lambda.
                    return menuItem
                }
            }
        }

        return null
    }

    /**
     * Creates the menu item's fragment with the arguments, icon and title.
     *
     * @param menuItem the menu item
     * @param moduleType the module type of the menu item
     * @param moduleConfig the config string
     * @return the menu item's fragment
     */
    private fun createFragmentForItem(menuItem: MenuItem, moduleType: MenuType,
                                      moduleConfig: JsonNode?): MapModuleFragment? {
        // Determine "isBottomBarItem" status
        val isBottomBarItem = isBottomBarItem(menuItem.itemId)

        // The title comes from the live menu item, so a title set by applyTitleAndIcon is what the
        // fragment receives. A type without a branch in createModuleFragment yields null here,
        // before the argument check.
        val mapModuleFragment = createModuleFragment(menuItem.title.toString(),
                moduleType, moduleConfig, isBottomBarItem) ?: return null

        // Every branch of createModuleFragment that returns a fragment first gives it a Bundle, so
        // this check holds for its results. If it fails, it throws IllegalStateException with the
        // message below.
        val mapModuleArguments = checkNotNull(mapModuleFragment.arguments) {
            "lookupFragment must create a fragment with arguments"
        }
        // Written into the Bundle the fragment already holds, next to the keys merged in by
        // createModuleFragment.
        mapModuleArguments.putBoolean("module_is_bottom_bar_item", isBottomBarItem)

        // Add the normal and selected icon res ids to the fragment

        val iconResIds = getIconResIds(menuItem)

        // Null means the item is in none of the bottom bar, main or activities menus; the fragment
        // then gets no icon keys.
        if (iconResIds != null) {
            val menuItemIconId = iconResIds.getOrNull(0)
            // A 0 id is not written, so the fragment sees the key as absent rather than as 0.
            if (menuItemIconId != null && menuItemIconId != 0) {
                mapModuleArguments.putInt("module_menu_item_icon", menuItemIconId)
            }

            val menuItemIconSelectedId = iconResIds.getOrNull(1)
            if (menuItemIconSelectedId != null && menuItemIconSelectedId != 0) {
                mapModuleArguments.putInt("module_menu_item_icon_selected", menuItemIconSelectedId)
            }
        }

        // Fragment.getArguments returns the stored Bundle, so the writes above already landed;
        // this assigns the same instance back.
        mapModuleFragment.arguments = mapModuleArguments
        return mapModuleFragment
    }

    /**
     * Builds a fragment from an SDK project menu via MenuConfigs. It always passes isBottomBarItem
     * = false and, unlike createFragment, adds no icon keys and no `module_is_bottom_bar_item`
     * flag. Returns null when MenuConfigs gives no config or the type has no branch.
     */
    fun createFragmentForProjectMenu(projectMenu: com.zendelix.sdk.objects.project.menu.Menu): MapModuleFragment? {
        val menuConfig = MenuConfigs.fromMenu(projectMenu) ?: return null

        return createModuleFragment(menuConfig.title, menuConfig.type,
                menuConfig.configuration, false)
    }

    /**
     * Each branch builds a fragment, adds type-specific keys to fragmentArguments, then merges
     * fragmentArguments into the fragment's own Bundle, creating one if the fragment has none.
     * Through putAll, keys set by a fragment's own factory survive unless fragmentArguments
     * carries the same key, which then wins. SUBMENU calls this method again for nested entries.
     * Types with no branch return null.
     */
    private fun createModuleFragment(title: String?, moduleType: MenuType,
                                     moduleConfig: JsonNode?, isBottomBarItem: Boolean): MapModuleFragment? {
        var mapModuleFragment: MapModuleFragment? = null
        // `module_title` is put for every type; a null title is stored as a null value.
        val fragmentArguments = Bundle().apply {
            putString("module_title", title)
        }

        when (moduleType) {
            MenuType.SEARCH -> {
                // A bottom bar search opens the plain search screen and ignores the config.
                // Anywhere else, the config's views and parameters drive a map fragment.
                mapModuleFragment = if (isBottomBarItem) {
                    MapSearchFragment.newInstance(null)
                } else {
                    val navigationItems = parseViews(moduleConfig)
                    val filterBuilder = FilterQueryX.builder()
                    // Jackson's path never returns null; a missing key gives a MissingNode. So
                    // parameters is null only when moduleConfig is null, and the isArray test
                    // filters out missing or non-array values.
                    val parameters = moduleConfig?.path("parameters")
                    if (parameters?.isArray == true) {
                        // The shared validating mapper converts the JSON array through
                        // ParameterListType. Null entries are dropped, and a null result becomes
                        // an empty list.
                        val parameterList = ObjectMappers.getSharedValidatingMapper().convertValue(
                                parameters, ParameterListType()
                        )?.filterNotNull() ?: emptyList()

                        for (parameter in parameterList) {
                            // The parameter's type picks the builder call: MULTI_VALUE goes
                            // through addMultiValueParameterValue, and every other type through
                            // set.
                            if (parameter.type === Parameter.Type.MULTI_VALUE) {
                                filterBuilder.addMultiValueParameterValue(parameter.name, parameter.value)
                            } else {
                                filterBuilder.set(parameter.name, parameter.value)
                            }
                        }
                    }

                    var mapInteraction: MapBoxFragment.MapInteraction? = null
                    // mapInteraction is filled only if addInteractionListener invokes the callback
                    // before returning. Otherwise createMapFragment receives null, as it also does
                    // when no map listener is set.
                    mapListener?.addInteractionListener { mapInteraction = it }

                    // Carries every parameter added above; it has no filters only when the config
                    // lists none.
                    val emptyFilterQuery = filterBuilder.build()
                    OoiNavigation.createMapFragment(mapInteraction, emptyFilterQuery,
                            navigationItems.toTypedArray())
                }
                // The fragment's own Bundle may already hold factory-set keys, so the shared
                // arguments are merged in rather than replacing it.
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.TRACK_RECORDER -> {
                // This factory is the one branch that receives the Context.
                mapModuleFragment = TrackRecorderModuleFragment.newInstance(context)
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.DISCOVER_PAGE -> {
                mapModuleFragment = DiscoverPageFragment()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.COMMUNITY -> {
                mapModuleFragment = MyPageFragment()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.SETTINGS_STATIC -> {
                mapModuleFragment = SettingsFragment()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.EMERGENCY_CALL_STATIC -> {
                mapModuleFragment = EmergencyCallFragment()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.OOI_DETAILS -> {
                mapModuleFragment = OoiDetailsFragment()
                // For a missing or JSON-null `object_id`, Jackson's asText(default) returns
                // "unknown", and a null config gives "unknown" through the elvis operator.
                val ooiId = moduleConfig?.path("object_id")?.asText("unknown") ?: "unknown"
                fragmentArguments.putString("ooi_id", ooiId)
                // asText(null) on a missing node returns null, so `start_tab` is stored only when
                // the config provides it.
                moduleConfig?.path("start_tab")?.asText(null)?.let {
                    fragmentArguments.putString("start_tab", it)
                }
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.SNIPPETS -> {
                val views = parseViews(moduleConfig)
                // get, unlike path, returns null for a missing key, so objectIds stays null then.
                // Otherwise each element contributes its asText form, in array order.
                val objectIds = moduleConfig?.get("object_ids")?.let { objectIds ->
                    objectIds.asSequence().mapNotNull {
                        it.asText()
                    }.toCollection(ArrayList())
                }

                mapModuleFragment = MapListModuleFragment.Companion.newInstance(title,
                        false,
                        views.toTypedArray(),
                        SnippetListFragment.newBuilder().setIdListSource(objectIds))
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.WEB_PAGE -> {
                // get returns null for a missing `url` key, and asText("") maps a JSON null to "",
                // so url is never null.
                val url = moduleConfig?.get("url")?.asText("") ?: ""
                val intent = AppNavigation.createWebIntent(context, url)

                // Only outside the bottom bar, and only when an intent could be created, does the
                // page open through ContainerFragment holding that intent. Bottom bar items, or a
                // null intent, use the in-app WebViewModuleFragment with the raw url. For example,
                // a bottom bar item with a valid url still gets the WebView.
                if (intent != null && !isBottomBarItem) {
                    mapModuleFragment = ContainerFragment()
                    fragmentArguments.putParcelable("intent", intent)
                    mapModuleFragment.apply {
                        if (arguments == null) {
                            arguments = Bundle()
                        }
                        requireArguments().putAll(fragmentArguments)
                    }
                } else {
                    mapModuleFragment = WebViewModuleFragment()
                    fragmentArguments.putString("url", url)
                    mapModuleFragment.apply {
                        if (arguments == null) {
                            arguments = Bundle()
                        }
                        requireArguments().putAll(fragmentArguments)
                    }
                }
            }
            MenuType.CATEGORY_TREE -> {
                mapModuleFragment = CategoryTreeFragment()
                // A category is kept only when its `ooi_type` is recognised by OoiType.from and it
                // has an `id`. Any other category is dropped without error. A missing `categories`
                // key gives an empty list, and a null config gives null.
                val filterDefinitions = moduleConfig?.path("categories")?.let { categoriesArray ->
                    categoriesArray.mapNotNullTo(ArrayList()) { categoryNode ->
                        val ooiType = OoiType.from(categoryNode.path("ooi_type").asText(null))
                                ?: return@mapNotNullTo null
                        // androidx Pair of the OOI type and the category id, in that order.
                        Pair(ooiType, categoryNode.path("id").asText(null) ?: return@mapNotNullTo null)
                    }
                }
                CategoryTreeFragment.putCategories(fragmentArguments, filterDefinitions)
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.PORTAL_PAGES_STATIC -> {
                // Insertion order sets the order of the pages in the list. Keys are localized
                // titles, so two strings with identical text would leave one entry, holding the
                // later page.
                val portalPagesMap = LinkedHashMap<String, ProjectModuleX.PortalPage>()
                portalPagesMap[context.getString(R.string.menu_imprint)] = ProjectModuleX.PortalPage.IMPRINT
                portalPagesMap[context.getString(R.string.menu_privacy)] = ProjectModuleX.PortalPage.PRIVACY
                portalPagesMap[context.getString(R.string.menu_terms_and_conditions)] = ProjectModuleX.PortalPage.TERMS_AND_CONDITIONS
                portalPagesMap[context.getString(R.string.menu_map_copyright)] = ProjectModuleX.PortalPage.MAP_COPYRIGHT
                portalPagesMap[context.getString(R.string.menu_image_handling)] = ProjectModuleX.PortalPage.IMAGE_HANDLING

                // The three commerce pages are appended after the five base pages, and only when
                // the pro upgrade is enabled.
                if (PurchaseManager.isProUpgradeEnabled(context)) {
                    portalPagesMap[context.getString(R.string.menu_customer_information)] = ProjectModuleX.PortalPage.CUSTOMER_INFORMATION
                    portalPagesMap[context.getString(R.string.menu_right_of_revocation)] = ProjectModuleX.PortalPage.RIGHT_OF_REVOCATION
                    portalPagesMap[context.getString(R.string.menu_terms_of_payment)] = ProjectModuleX.PortalPage.TERMS_OF_PAYMENT
                }

                // This OAX instance only builds portal page URLs and is cancelled once all items
                // exist.
                val oa = OAX(context)

                // map is eager, so every URL is computed before cancel runs below.
                val moduleItems = portalPagesMap.map {
                    val itemArguments = Bundle().apply {
                        putString("url", oa.projectX().portalPageUrl(it.value))
                    }

                    // The privacy page gets its own fragment class; all other portal pages open in
                    // WebViewModuleFragment with their url.
                    if (it.value === ProjectModuleX.PortalPage.PRIVACY) {
                        ModuleType.createModuleItem(
                                it.key,
                                null,
                                PrivacyFragment::class.java,
                                itemArguments,
                                false)
                    } else {
                        ModuleType.createModuleItem(
                                it.key,
                                null,
                                WebViewModuleFragment::class.java,
                                itemArguments,
                                false)
                    }
                }
                oa.cancel()

                // The container receives the built items under the `items` key.
                mapModuleFragment = ModuleType()
                fragmentArguments.putParcelableArray("items", moduleItems.toTypedArray())
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.SUBMENU -> {
                val itemsArray = moduleConfig?.path("items")
                // Because path never returns null, itemsArray is null only when moduleConfig is
                // null; that case gives an empty item list.
                val moduleItems = if (moduleConfig == null || itemsArray == null) {
                    emptyList()
                } else {
                    // A nested entry is kept only if it is a JSON object with a parseable `type`,
                    // a textual `name`, and a type this method can build. Other entries are
                    // dropped without error.
                    itemsArray.mapNotNull {
                        if (!it.isObject) {
                            return@mapNotNull null
                        }

                        val moduleType = parseModuleType(it.path("type").textValue())
                                ?: return@mapNotNull null

                        // textValue returns null for non-text nodes, so a numeric or missing name
                        // drops the entry.
                        val name = it.path("name").textValue() ?: return@mapNotNull null

                        // Recurses with the nested `config`, which is a MissingNode when absent.
                        // Only the built fragment's class and arguments are kept, so anything set
                        // on the instance outside its Bundle is not carried into the item.
                        val fragment = createModuleFragment(name, moduleType, it.path("config"), false)?.let { fragment ->
                            ModuleType.createModuleItem(
                                    name,
                                    null,
                                    fragment::class.java,
                                    fragment.arguments,
                                    true)
                        }

                        fragment
                    }
                }

                mapModuleFragment = ModuleType()
                fragmentArguments.putParcelableArray("items", moduleItems.toTypedArray())
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.AVALANCHE_REPORTS -> {
                // The impression is tracked each time this fragment is built, whether or not it is
                // shown.
                AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.AVALANCHE_REPORT)
                mapModuleFragment = MapListModuleFragment()
                val filteredViewsArgument = SnippetListFragment.newBuilder()
                        .setAvalancheReportSource(AvalancheReportQuery.builder().build(),
                                2500)
                        .createArguments()
                // Puts the builder's list-source arguments into the shared Bundle before the
                // navigation items are added.
                fragmentArguments.putAll(filteredViewsArgument)
                val views = parseViews(moduleConfig)
                // Navigation items are stored only when the config names at least one known view;
                // otherwise the key stays absent.
                if (views.isNotEmpty()) {
                    MapListModuleFragment.putNavigationItems(fragmentArguments,
                            "navigation_view_items",
                            views)
                }
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.PROJECT_BASKETS -> {
                // Falls back to RECOMMENDED whenever Selection.from returns null for the given
                // text.
                val selection = ProjectBasketsQuery.Selection.from(
                        moduleConfig?.path("selection")?.asText("")
                ) ?: ProjectBasketsQuery.Selection.RECOMMENDED

                mapModuleFragment = MapListModuleFragment()
                SnippetListFragment.newBuilder()
                        .setBasketsSource(ProjectBasketsQuery.builder()
                                .selection(selection)
                                .build())
                        .createArguments()
                        .also {
                            fragmentArguments.putAll(it)
                        }
                // Baskets are always offered as a list-only navigation, regardless of any `views`
                // in the config.
                MapListModuleFragment.putNavigationItems(fragmentArguments,
                        "navigation_view_items",
                        setOf(MapListModuleFragment.NavigationItem.LIST))

                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.CONTENT_TYPES -> {
                mapModuleFragment = OoiPickerModule.newInstance()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.CHALLENGES_PAGE -> {
                mapModuleFragment = ChallengesRecommendedModuleFragment()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.SOCIAL_GROUPS_PAGE -> {
                mapModuleFragment = SocialGroupsFragment.newInstance()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.TEAM_ACTIVITIES_PAGE -> {
                mapModuleFragment = TeamActivitiesListFragment.newInstance()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            MenuType.ROUTE_PLANNER -> {
                mapModuleFragment = TourPlannerModuleFragment.newInstance()
                mapModuleFragment.apply {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    requireArguments().putAll(fragmentArguments)
                }
            }
            else -> {
            }
        }

        // Null for any type without a branch above.
        return mapModuleFragment
    }

    /**
     * Returns the `[normal, selected]` `drawable` resource ids for a [MenuItem]
     * or `null` if the menu item is not part of the bottom bar, main or activities menu.
     *
     * @param menuItem the menu item whose icon should be retrieved
     * @return an array of the drawable resource ids: `[normal, selected]`
     */
    private fun getIconResIds(menuItem: MenuItem): IntArray? {
        // Only three menus are checked, in the fixed order bottom bar, main, activities. The main
        // and activities menus are looked up by name and skipped when that resource does not exist
        // or the menu was never registered.
        val bottomBarIds = menus[R.menu.appbuilder__menu__bottom_bar]
        val mainMenuResId = ResourceHelper.getResourceIdOrNull(context, "appbuilder__menu__main", "menu")
        val mainMenuIds = if (mainMenuResId != null) menus[mainMenuResId] else null
        val activitiesMenuResId = ResourceHelper.getResourceIdOrNull(context, "appbuilder__menu__activities", "menu")
        val activitiesMenuIds = if (activitiesMenuResId != null) menus[activitiesMenuResId] else null

        val tagsToIds = LinkedHashMap<String, Menu>()
        bottomBarIds?.let {
            tagsToIds["bottom_bar"] = it
        }
        mainMenuIds?.let {
            tagsToIds["main"] = it
        }
        activitiesMenuIds?.let {
            tagsToIds["activities"] = it
        }

        for ((key, value) in tagsToIds) {
            for (index in 0 until value.size()) {
                if (value.getItem(index).itemId == menuItem.itemId) {
                    // The index counts every item, including hidden ones. For example, the item at
                    // index 2 of the main menu yields `menu__main__2__icon` and
                    // `menu__main__2__icon_selected`.
                    val resourceNormal = "menu__" + key + "__" + index + "__icon"
                    val resourceSelected = resourceNormal + "_selected"
                    val resId = ResourceHelper.getResourceId(context, resourceNormal, "drawable")
                    val resIdSelected = ResourceHelper.getResourceId(context, resourceSelected, "drawable")
                    // The first menu in the order above that holds the id decides the resource
                    // names.
                    return intArrayOf(resId, resIdSelected)
                }
            }
        }

        return null
    }

    /**
     * Only four types have a default icon; 0 means none, and applyDefaultIcon then leaves the item
     * without one.
     */
    private fun getIconRes(moduleType: MenuType): Int {
        return when (moduleType) {
            MenuType.SEARCH -> R.drawable.ic_main_menu_map
            MenuType.TRACK_RECORDER -> R.drawable.ic_main_menu_record
            MenuType.DISCOVER_PAGE -> R.drawable.ic_main_menu_marker
            MenuType.COMMUNITY -> R.drawable.ic_main_menu_user
            else -> 0
        }
    }

    private fun parseModuleType(rawType: String?): MenuType? {
        // Legacy support for "map", which is now handled as SEARCH
        return when {
            // The raw value "map" is mapped to SEARCH here before the lookup by raw value.
            rawType == "map" -> MenuType.SEARCH
            else -> MenuType.findByRawValue(rawType)
        }

    }

    private fun parseConfig(rawConfig: String?): ObjectNode? {
        if (rawConfig.isNullOrBlank()) {
            return null
        }

        return try {
            // Uses a fresh ObjectMapper for each call. Valid JSON that is not an object, such as
            // an array or a number, gives null through the safe cast.
            ObjectMapper().readTree(rawConfig) as? ObjectNode
        } catch (e: IOException) {
            // Jackson's parse errors are IOExceptions, so malformed config is printed and treated
            // as no config.
            e.printStackTrace()
            null
        }
    }

    /**
     * Sets visibility and enabled state together for matching items in every registered menu. With
     * a null moduleConfig, every item of the type changes. Otherwise only items whose parsed
     * config equals moduleConfig change; Jackson's ObjectNode equality compares the whole tree.
     */
    fun updateItemsVisibility(moduleType: MenuType, moduleConfig: ObjectNode?, visible: Boolean) {
        for (menu in menus.values) {
            var didUpdateMenu = false

            for (menuItem in menu) {
                val arrayId = resolveConfigId(menuItem.itemId)
                if (arrayId == 0) {
                    continue
                }

                val stringArray = context.resources.getStringArray(arrayId)
                val menuItemType = parseModuleType(stringArray.getOrNull(0))
                if (menuItemType == null || menuItemType !== moduleType) {
                    continue
                }

                if (moduleConfig != null) {
                    // Example: moduleConfig {"url":"a"} matches an item whose second array entry
                    // parses to {"url":"a"}. Items with no second entry never match a non-null
                    // config.
                    if (stringArray.size > 1 && moduleConfig == parseConfig(stringArray[1])) {
                        if (menuItem.isVisible != visible) {
                            // Only a real change in visibility marks the menu; changes to the
                            // enabled state alone trigger no notification.
                            didUpdateMenu = true
                        }
                        menuItem.isVisible = visible
                        menuItem.isEnabled = visible
                    }
                } else {
                    if (menuItem.isVisible != visible) {
                        didUpdateMenu = true
                    }
                    menuItem.isVisible = visible
                    menuItem.isEnabled = visible
                }
            }


            // Each listener gets one callback per changed menu, after all of that menu's items are
            // updated, however many items changed.
            if (didUpdateMenu) {
                for (listener in listeners) {
                    listener.onMenuChanged(menu)
                }
            }
        }
    }

    fun isSearchOrRoutePlanner(menuItemId: Int): Boolean {
        // An id that is in no registered menu, or has no parseable type, gives false.
        val menuType = getModuleType(menuItemId) ?: return false

        return MenuType.SEARCH == menuType || MenuType.ROUTE_PLANNER == menuType
    }

    /**
     * Applies a default [MenuItem.getIcon()][Icon] to the menu item
     * (if it hasn't already got one).
     *
     * @param menuItem the menu item
     * @param moduleType the module type of the menu item
     */
    private fun applyDefaultIcon(menuItem: MenuItem, moduleType: MenuType) {
        // An icon already set, for example from the menu XML, is never replaced.
        if (menuItem.icon != null) {
            return
        }

        val resource = getIconRes(moduleType)
        if (resource != 0) {
            menuItem.setIcon(resource)
        }
    }

    /**
     * Sets the given title and icon to the menu item(s).
     *
     * @param moduleType the module type of the menuItem to modify
     * @param title the title of the item
     * @param drawable the icon of the item
     */
    fun applyTitleAndIcon(moduleType: MenuType, title: String?, drawable: Drawable?) {
        // Unlike registerMenu, hidden and disabled items are updated too, in every registered
        // menu. A null title or drawable restores the value from the untouched copy of the same
        // menu.
        for (menuEntry in menus) {
            for (menuItem in menuEntry.value) {
                val arrayId = resolveConfigId(menuItem.itemId)
                if (arrayId == 0) {
                    continue
                }

                val config = context.resources.getStringArray(arrayId)
                val menuItemType = parseModuleType(config.getOrNull(0))
                if (menuItemType == null || menuItemType !== moduleType) {
                    continue
                }

                if (title == null) {
                    // Restore the original title
                    val originalItem = originalMenus[menuEntry.key]?.findItem(menuItem.itemId)
                    // If the copy has no item with this id, the current title is kept.
                    if (originalItem != null) {
                        menuItem.title = originalItem.title
                    }
                } else {
                    menuItem.title = title
                }

                if (drawable == null) {
                    // Restore the original icon
                    val originalItem = originalMenus[menuEntry.key]?.findItem(menuItem.itemId)
                    // As with the title, a missing original item leaves the current icon in place.
                    if (originalItem != null) {
                        menuItem.icon = originalItem.icon
                    }
                } else {
                    menuItem.icon = drawable
                }
            }
        }
    }

    fun addListener(listener: MenuListener) {
        // The duplicate check uses equals, so the same listener instance is never called twice per
        // change.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun findBottomBarItemById(@IdRes menuItemId: Int): MenuItem? {
        // Maps any item id to the bottom bar item of the same type; for example, a SEARCH item in
        // another menu resolves to the bottom bar's SEARCH item.
        return findBottomBarItem(getModuleType(menuItemId))
    }

    fun isBottomBarItem(@IdRes menuItemId: Int): Boolean {
        val bottomBar = menus[R.menu.appbuilder__menu__bottom_bar] ?: return false

        // Membership alone decides; hidden or disabled bottom bar items still count.
        return bottomBar.findItem(menuItemId) != null
    }

    fun setMapListener(mapListener: MapModuleFragment.MapHost?) {
        this.mapListener = mapListener
    }

    /**
     * Returns whether the given project menu is supported.
     *
     * @param menu the menu
     * @return `true` if the menu should be displayed
     */
    fun isProjectMenuSupported(menu: com.zendelix.sdk.objects.project.menu.Menu): Boolean {
        return MenuConfigs.isSupported(menu)
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface MenuListener {

        fun onMenuChanged(menu: Menu)
    }

    companion object {
        /**
         * A missing `views` key gives a MissingNode, which iterates as empty. Matching ignores
         * case and other values are dropped, while LinkedHashSet removes repeats in first-seen
         * order. Example: ["List","map","LIST","grid"] yields {LIST, MAP}.
         */
        private fun parseViews(
            moduleConfig: JsonNode?
        ): Set<MapListModuleFragment.NavigationItem> {
            val views = moduleConfig?.path("views")
                ?: return emptySet()

            return views.mapNotNullTo(LinkedHashSet()) {
                val text = it.asText(null) ?: return@mapNotNullTo null
                when {
                    text.equals("map", true) -> MapListModuleFragment.NavigationItem.MAP
                    text.equals("list", true) -> MapListModuleFragment.NavigationItem.LIST
                    else -> null
                }
            }
        }
    }
}
