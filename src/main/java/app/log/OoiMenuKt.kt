/*
 * Chooses which options menu an item's detail screen inflates and sets each menu item's
 * visibility, icon and title from current state. getMenuResource picks the menu resource from the
 * item type, a label and ownership, then updateMenuItem is applied to each item to read
 * availability from OoiAction and membership from the repository manager's baskets, starred
 * baskets and the offline-map data. Both read repository state on every call, so they have to be
 * rerun after that state changes to keep the menu in step.
 */
package app.log

import android.content.Context
import android.view.MenuItem
import app.action.OoiAction
import app.livedata.OfflineMapsLiveData
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import de.geomobile.tourinfo.R

object OoiMenuKt {
    @JvmStatic
    fun getMenuResource(context: Context, detailed: OoiDetailed): Int {
        // Returns 0 for the types that get no menu, so callers must check for 0 before inflating;
        // any type not listed falls through to the default menu.
        return when (detailed.type) {

            OoiType.TOUR -> {
                // The hard cast assumes every TOUR-typed item is a Tour instance; anything else
                // throws ClassCastException.
                val tour = detailed as Tour
                // The PLAN label wins over ownership: a planned tour gets the plan menu whether it
                // is owned or not.
                if (tour.hasLabel(Label.PLAN)) {
                    R.menu.ooi_verbose_menu_plan
                } else {
                    if (RepositoryManager.instance(context)
                            .utils()
                            .isOwnedContent(tour)
                    ) R.menu.ooi_verbose_menu_tour
                    else R.menu.ooi_verbose_menu_tour_not_owned
                }
            }

            OoiType.TRACK -> {
                // Tracks use the same owned versus not-owned split as unlabelled tours, checked on
                // the detailed item directly.
                if (RepositoryManager.instance(context)
                        .utils()
                        .isOwnedContent(detailed)
                ) R.menu.ooi_verbose_menu_track
                else R.menu.ooi_verbose_menu_track_not_owned
            }

            OoiType.BASKET -> R.menu.ooi_verbose_menu_list_default

            // No menu
            OoiType.CHALLENGE,
            OoiType.REGION,
            OoiType.KNOWLEDGE_PAGE,
            OoiType.LANDING_PAGE,
            OoiType.CUSTOM_PAGE -> 0

            OoiType.TEAM_ACTIVITY,
            OoiType.SOCIAL_GROUP -> 0

            else -> R.menu.ooi_verbose_menu_default
        }
    }

    @JvmStatic
    fun updateMenuItem(context: Context, item: MenuItem, detailed: OoiDetailed) {
        val manager = RepositoryManager.instance(context)
        // Visibility comes from the action matched to the menu id and enabled state copies it, so
        // a hidden item is also disabled.
        item.isVisible = OoiAction.fromMenuId(item.itemId).isActionAvailable(context, detailed)
        item.isEnabled = item.isVisible
        // Icons and titles are still updated for hidden items; ids not listed here only get
        // visibility and enabled state.
        when (item.itemId) {
            R.id.ooi_menu_bookmark -> {
                // The bookmarked look is decided by isContainedInAny over the recently-viewed and
                // my-map basket ids rather than a single list.
                if (manager.baskets.isContainedInAny(
                        detailed.id,
                        BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
                        BasketsRepository.BasketId.MY_MAP.localId
                    )
                ) {
                    item.setIcon(R.drawable.ic_bookmarked)
                    item.setTitle(R.string.button_title_bookmarked)
                } else {
                    item.setIcon(R.drawable.ic_bookmark)
                    item.setTitle(R.string.button_title_bookmark)
                }
            }
            R.id.ooi_menu_download -> {
                if (OfflineMapsLiveData.containsOoid(context, detailed.id)) {
                    item.setIcon(R.drawable.ic_checkmark)
                    item.setTitle(R.string.button_title_downloaded)
                } else {
                    item.setIcon(R.drawable.ic_download_24dp)
                    item.setTitle(R.string.download)
                }
            }
            R.id.ooi_menu_following -> {
                // The safe cast yields null for items that are not baskets, and that null is what
                // isStarred receives.
                val basket = detailed as? Basket
                if (manager.starredBaskets.isStarred(basket)) {
                    item.setIcon(R.drawable.ic_star_32dp)
                    item.setTitle(R.string.unfollow)
                } else {
                    item.setIcon(R.drawable.ic_star_outline_32dp)
                    item.setTitle(R.string.follow)
                }
            }
            R.id.ooi_menu_add_to_my_map -> {
                // Argument order here is basket id first, then item id, the reverse of the
                // isContainedInAny call above.
                if (manager.baskets.isContainedIn(
                        BasketsRepository.BasketId.MY_MAP.localId,
                        detailed.id
                    )
                ) {
                    item.setIcon(R.drawable.ic_added_to_my_map)
                    item.setTitle(R.string.from_mymap)
                } else {
                    item.setIcon(R.drawable.ic_add_to_my_map)
                    item.setTitle(R.string.to_mymap)
                }
            }
            R.id.ooi_menu_copy_route -> {
                (detailed as? Tour)?.let {
                    if (it.hasLabel(Label.PLAN)) {
                        item.title = context.getString(R.string.copyPlan)
                    }
                }
            }
        }
    }
}
