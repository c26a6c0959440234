/*
 * Turns SDK Menu objects into MenuEntry values, each holding a title, a MenuType and a Jackson
 * JSON configuration. fromMenu makes a fresh MenuEntryBuilder and lets the menu dispatch itself to
 * the matching handle overload through MenuAction. It then reads back whatever entry that handler
 * stored. Group menus call fromMenu again for each child and nest the results, while app menus
 * parse their query string into parameters and choose a type from the app type. A null result
 * marks an unsupported menu, and isSupported and isSearchOrRoutePlanner rely on that.
 */
package app.menu

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.zendelix.sdk.api.ObjectMappers
import com.zendelix.sdk.api.project.ProjectBasketsQuery
import com.zendelix.sdk.objects.project.menu.AppMenu
import com.zendelix.sdk.objects.project.menu.CategoryMenu
import com.zendelix.sdk.objects.project.menu.ContentMenu
import com.zendelix.sdk.objects.project.menu.GroupMenu
import com.zendelix.sdk.objects.project.menu.LinkMenu
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.sdk.objects.project.menu.MenuAction
import com.zendelix.sdk.objects.search.SearchType
import com.zendelix.sdk.utils.UriBuilder

object MenuConfigs {
    @JvmStatic
    fun isSearchOrRoutePlanner(menu: Menu): Boolean = fromMenu(menu)?.let {
        it.type == MenuType.SEARCH || it.type == MenuType.ROUTE_PLANNER
    } ?: false

    @JvmStatic
    fun isSupported(menu: Menu): Boolean = fromMenu(menu) != null

    /**
     * Each call gets its own builder, so the nested calls made by handle(GroupMenu) cannot
     * overwrite the outer menu's entry.
     */
    @JvmStatic
    @Suppress("LongMethod", "ComplexMethod")
    fun fromMenu(menu: Menu): MenuEntry? = MenuEntryBuilder()
        .apply { menu.apply(this) }
        .entry

    class MenuEntry(val title: String?, val type: MenuType, val configuration: JsonNode)

    class MenuEntryBuilder : MenuAction {
        /**
         * Stays null unless a handle overload assigns it; an AppMenu whose appType is null assigns
         * null.
         */
        var entry: MenuEntry? = null

        override fun handle(menu: GroupMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            // The "items" array is created on the first child even if that child is unsupported. A
            // group with no children gets an empty configuration, while a group whose children are
            // all unsupported gets "items": [].
            menu.items.forEach { item ->
                // reuse the array once created so earlier items are kept
                val itemsNode = configuration.get("items") as? ArrayNode ?: configuration.putArray("items")
                fromMenu(item)?.let { menuEntry ->
                    itemsNode.addObject()
                        .put("name", menuEntry.title)
                        .put("type", menuEntry.type.rawValue)
                        .replace("config", menuEntry.configuration)
                }
            }
            entry = MenuEntry(menu.title, MenuType.SUBMENU, configuration)
        }

        override fun handle(menu: ContentMenu) {
            entry = MenuEntry(
                menu.title,
                MenuType.OOI_DETAILS,
                ObjectMappers.getSharedMapper().createObjectNode().apply {
                    put("object_id", menu.reference?.id)
                }
            )
        }

        override fun handle(menu: CategoryMenu) {
            entry = MenuEntry(
                menu.title,
                MenuType.CATEGORY_TREE,
                ObjectMappers.getSharedMapper().createObjectNode().apply {
                    // Wraps the single referenced category in a one-element "categories" array.
                    putArray("categories").addObject()
                        .put("ooi_type", menu.reference?.type?.mRawValue)
                        .put("id", menu.reference?.id)
                }
            )
        }

        override fun handle(menu: LinkMenu) {
            entry = MenuEntry(
                menu.title,
                MenuType.WEB_PAGE,
                ObjectMappers.getSharedMapper().createObjectNode().apply {
                    put("url", menu.menuUrl)
                }
            )
        }

        override fun handle(menu: AppMenu) {
            val configuration = ObjectMappers.getSharedMapper().createObjectNode()
            val parameters: MutableMap<String, String> =
                    menu.params?.let { UriBuilder.parseQuery(it).toMutableMap() } ?: mutableMapOf()
            // Exhaustive over AppMenu.Type plus null; a null appType produces no entry, which
            // makes the menu unsupported.
            entry = when (menu.appType) {
                null -> null
                AppMenu.Type.TOUR, AppMenu.Type.CONDITION, AppMenu.Type.STORY, AppMenu.Type.HUT,
                AppMenu.Type.SKIRESORT, AppMenu.Type.OFFER, AppMenu.Type.POI,
                AppMenu.Type.LODGING, AppMenu.Type.GASTRONOMY, AppMenu.Type.WEBCAM,
                AppMenu.Type.LITERATURE, AppMenu.Type.EVENT, AppMenu.Type.MAP
                -> {
                    // If SearchType.from returns null, the "type" parameter below is left out.
                    val type = SearchType.from(menu.appType?.mRawValue)

                    // For example, views=list,map becomes ["list","map"]. The key is then removed
                    // so it does not also show up as a generic parameter.
                    parameters["views"]?.takeIf { it.isNotBlank() }?.split(",")?.let { views ->
                        configuration.putArray("views").apply {
                            views.forEach { add(it) }
                        }
                    }
                    parameters.remove("views")

                    // String.toBoolean is true only for "true", ignoring case, so a value such as
                    // "yes" is stored as false.
                    parameters["search_in_visible_bounds"]?.takeIf { it.isNotBlank() }?.let { searchInVisibleBounds ->
                        configuration.put("search_in_visible_bounds", searchInVisibleBounds.toBoolean())
                    }
                    parameters.remove("search_in_visible_bounds")

                    // Each remaining query pair becomes a {name, value} object. For example,
                    // sort=asc plus a known type gives [{name:sort, value:asc}, {name:type,
                    // value:…, type:multiValue}].
                    configuration.arrayNode().also { parametersNode ->
                        parameters.forEach { (key, value) ->
                            parametersNode.addObject()
                                .put("name", key)
                                .put("value", value)
                        }

                        type?.let {
                            parametersNode.addObject()
                                .put("name", "type")
                                .put("value", type.mRawValue)
                                .put("type", "multiValue")
                        }
                    }.also { parametersNode ->
                        if (!parametersNode.isEmpty) {
                            // The "parameters" key is written only when at least one entry exists.
                            configuration.replace("parameters", parametersNode)
                        }
                    }

                    MenuEntry(menu.title, MenuType.SEARCH, configuration)
                }
                AppMenu.Type.BASKET -> {
                    // remove returns the removed value or null. When Selection.from yields null,
                    // no "selection" key is written.
                    parameters
                            .remove("selection")
                            .let { ProjectBasketsQuery.Selection.from(it) }
                            ?.let { selection ->
                                configuration.put("selection", selection.rawValue)
                            }

                    MenuEntry(menu.title, MenuType.PROJECT_BASKETS, configuration)
                }
                AppMenu.Type.TOURPLANNER -> {
                    // This branch and the ones below pass an empty configuration; the parsed
                    // parameters are not used.
                    MenuEntry(menu.title, MenuType.ROUTE_PLANNER, configuration)
                }
                AppMenu.Type.TRACKRECORDER -> {
                    MenuEntry(menu.title, MenuType.TRACK_RECORDER, configuration)
                }
                AppMenu.Type.AVALANCHE_REPORT -> {
                    // Only the views list from the query reaches this configuration.
                    parameters["views"]?.takeIf { it.isNotBlank() }?.split(",")?.let { views ->
                        configuration.putArray("views").apply {
                            views.forEach { add(it) }
                        }
                    }
                    MenuEntry(menu.title, MenuType.AVALANCHE_REPORTS, configuration)
                }
                AppMenu.Type.GUIDE -> {
                    MenuEntry(menu.title, MenuType.DISCOVER_PAGE, configuration)
                }
                AppMenu.Type.CHALLENGES -> {
                    MenuEntry(menu.title, MenuType.CHALLENGES_PAGE, configuration)
                }
                AppMenu.Type.SOCIAL_GROUP -> {
                    MenuEntry(menu.title, MenuType.SOCIAL_GROUPS_PAGE, configuration)
                }
                AppMenu.Type.JOINT_TRIP -> {
                    MenuEntry(menu.title, MenuType.TEAM_ACTIVITIES_PAGE, configuration)
                }
            }
        }
    }
}
