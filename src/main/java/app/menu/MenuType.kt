/*
 * Maps each menu category to its lowercase string identifier and resolves such a string back to
 * its constant through findByRawValue.
 */
package app.menu

enum class MenuType(val rawValue: String) {
    MAP("map"),
    TRACK_RECORDER("track_recorder"),
    DISCOVER_PAGE("discover_page"),
    COMMUNITY("community"),
    OOI_DETAILS("ooi_details"),
    SNIPPETS("snippets"),
    WEB_PAGE("web_page"),
    CATEGORY_TREE("category_tree"),
    SUBMENU("submenu"),
    SEARCH("search"),
    AVALANCHE_REPORTS("avalanche_reports"),
    PROJECT_BASKETS("project_baskets"),
    CONTENT_TYPES("content_types"),
    ROUTE_PLANNER("route_planner"),
    CHALLENGES_PAGE("challenges_page"),
    SOCIAL_GROUPS_PAGE("social_groups_page"),
    TEAM_ACTIVITIES_PAGE("team_activities_page"),
    PORTAL_PAGES_STATIC("portal_pages_static"),
    SETTINGS_STATIC("settings_static"),
    EMERGENCY_CALL_STATIC("emergency_call_static");

    companion object {
        @JvmStatic
        fun findByRawValue(rawValue: String?): MenuType? {
            // Scans the constants in declaration order and returns the first exact, case-sensitive
            // match, so "Map" finds nothing.
            for (type in MenuType.values()) {
                if (type.rawValue == rawValue) {
                    return type
                }
            }
            // Reached when no constant matches, including when rawValue is null.
            return null
        }
    }
}
