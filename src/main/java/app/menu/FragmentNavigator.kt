package app.menu

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Parcelable
import android.view.MenuItem
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.fasterxml.jackson.databind.node.ObjectNode
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.MapModuleFragment
import app.extensions.isFragmentUsable
import app.logging.Logger2
import app.common.DeepLinkHandler.copyIntentExtras
import kotlin.Pair
import java.util.LinkedHashMap

/**
 * Shows one fragment at a time in containerId; each fragment is tagged with its destination id as
 * a decimal string, and the current id is read back from that tag.
 */
class FragmentNavigator(
        context: Context,
        private val fragmentManager: FragmentManager,
        @IdRes private val containerId: Int
) {

    private val menuHelper: BottomBarMenuManager = BottomBarMenuManager(context)

    /**
     * Reloads the fragment of the given type if it is the currently shown one
     *
     * @param type   Menu Type
     * @param intent optional Intent whose extras are passed to the fragment
     * @return true if the current fragment was reloaded
     */
    fun reloadIfCurrent(type: MenuType, intent: Intent?): Boolean {
        val item = menuHelper.findItemByType(type)
        // Reloads only when the type resolves to the item already showing; forcing skips the
        // same-destination shortcut in showFragment.
        if (item != null && item.itemId == getCurrentId()) {
            showFragment(item.itemId, intent, true)
            return true
        }
        return false
    }

    /**
     * Restore Fragment states
     *
     * @param savedInstance
     * @param classLoader
     */
    fun restoreState(savedInstance: Parcelable?, classLoader: ClassLoader) {
        if (savedInstance == null) {
            return
        }

        // Previous states are dropped so the map holds exactly what the bundle carried.
        savedStates.clear()

        // Expects a bundle produced by saveState; any other Parcelable fails the cast.
        val bundle = savedInstance as Bundle
        // Fragment.SavedState entries need the caller's class loader to unparcel.
        bundle.classLoader = classLoader
        for (key in bundle.keySet()) {
            if (key.startsWith("fragment_state_")) {
                val state: Fragment.SavedState =
                        bundle.getParcelable(key) ?: continue
                // The key suffix is the destination id written by saveState, e.g.
                // "fragment_state_42" gives 42; a non-numeric suffix throws NumberFormatException.
                val pos = key.replace("fragment_state_", "").toInt()
                savedStates[pos] = state
            }
        }
    }

    /**
     * Save Fragment states
     */
    fun saveState(): Parcelable {
        val outState = Bundle()
        for ((key, value) in savedStates) {
            // The key format must match the prefix parsed in restoreState.
            outState.putParcelable("fragment_state_$key", value)
        }
        return outState
    }

    /**
     * Show a fragment for the Item with the given id
     *
     * @param destinationId             Navigation Destination Id
     * @param intent             optional Intent whose extras are passed to the fragment
     * @param forceFragmentReload
     * @return selected menu-item or null on error
     */
    fun showFragment(@IdRes destinationId: Int, intent: Intent?, forceFragmentReload: Boolean): MenuItem? {
        // For the same destination without forcing, the existing fragment is kept and only the
        // intent extras are handed over.
        if (getCurrentId() == destinationId && !forceFragmentReload) {
            // Current fragment is of requested type so don't create a new one
            // (e.g. from another Intent) then only send the intent
            val currentFragment = getCurrentFragment()
            if (intent != null && currentFragment != null) {
                val intentExtras = copyIntentExtras(intent)
                // Push an intent data into the running fragment only if it
                // accepts the data. Otherwise store it in the fragment's
                // arguments for later use
                if (currentFragment.isResumed &&
                        currentFragment.handleIntentData(intentExtras)) {
                    return menuHelper.findMenuItem(destinationId)
                } else if (!currentFragment.isStateSaved) {
                    val extraArguments = if (currentFragment.arguments != null) currentFragment.arguments else Bundle()
                    extraArguments?.putBundle("intent_data", intentExtras)
                    currentFragment.arguments = extraArguments
                }
            }
            return menuHelper.findMenuItem(destinationId)
        }

        // Transactions after state is saved or the manager is destroyed would throw, so navigation
        // is dropped and null returned.
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
            // Do not interact with the fragmentManager now
            return null
        }

        // create a new fragment of the requested type
        val fragment = menuHelper.createFragment(destinationId) ?: return null

        // restore a SavedState of the fragment (if available)
        val previousState = savedStates[destinationId]
        // The state stored when this destination was last left is applied before the fragment is
        // added, which setInitialSavedState requires.
        previousState?.let {
            fragment.setInitialSavedState(it)
        }

        // always clear the back-stack before navigation
        fragmentManager.popBackStackImmediate(null, FragmentManager
                .POP_BACK_STACK_INCLUSIVE)

        // prepare a FragmentTransaction
        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)

        if (intent != null) {
            // put the intent-data into the fragment arguments for later use.
            val intentExtras = copyIntentExtras(intent)
            // Existing arguments are kept and the extras are added under "intent_data", so the new
            // fragment can read them when it is created.
            val extraArguments = if (fragment.arguments != null) fragment.arguments else Bundle()
            extraArguments?.putBundle("intent_data", intentExtras)
            fragment.arguments = extraArguments
        }

        // Since we only use one backstack (the fragments are moved to/from the backstack
        // preserving only the current fragment and its state) then we must save the state of the
        // current fragment before replacing it with the new one
        if (menuHelper.isBottomBarItem(destinationId)) {
            // bottom-bar items replace the main container without being added to the back-stack

            // First - collect the state from the current fragment and place it in the "savedStates" map:
            val current = getCurrentFragment()
            if (current != null) {
                val currentId = idOfFragment(current)
                val isCurrentBottomBarItem = menuHelper.isBottomBarItem(currentId)

                // The entry count is read once for the range. Child entries are popped unless the
                // current fragment is a top-level bottom-bar item, so its stack survives inside
                // the saved state.
                val backStack = current.childFragmentManager
                for (i in 0 until backStack.backStackEntryCount) {
                    if (!isCurrentBottomBarItem || !current.isTopLevel) {
                        if (isFragmentUsable(current)) {
                            backStack.popBackStack()
                        }
                    }
                }

                // Only a top-level bottom-bar fragment has its state kept, keyed by its id, so
                // returning to that tab restores it.
                if (isCurrentBottomBarItem && current.isTopLevel) {
                    // store the current state blindly (without checking it)
                    val fragmentSavedState = fragmentManager.saveFragmentInstanceState(current)
                    savedStates[currentId] = fragmentSavedState
                }

            }

            // The tag is the destination id that idOfFragment later parses back.
            transaction.replace(containerId, fragment, destinationId.toString())

        } else {
            // Search and route planner are routed through their bottom-bar item when one exists.
            // Without an intent, the new fragment's arguments travel in a forwarding intent.
            if (menuHelper.isSearchOrRoutePlanner(destinationId)) {
                val bottomBarItem: MenuItem? = this.menuHelper.findBottomBarItemById(destinationId)
                if (bottomBarItem != null) {
                    // forward to the bottomBarItem (bottom-bar-item)
                    val newIntent: Intent = intent
                            ?: Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM").apply {
                                fragment.arguments?.let {
                                    putExtras(it)
                                }
                            }
                    // The forwarding intent is never null, so its extras are passed on like a
                    // caller-supplied intent.
                    return showItemWithIntent(bottomBarItem, newIntent)
                }
            }

            // opt out items which don't exist in the bottom bar into the main container
            // and add to back-stack
            transaction.replace(containerId, fragment, destinationId.toString())
                    .addToBackStack(null)
        }

        // State is checked again just before commit. When the commit is skipped, the menu item is
        // still returned.
        if (!fragmentManager.isDestroyed && !fragmentManager.isStateSaved) {
            // Only commit while the state is not saved
            transaction.commit()
        }

        // return the MenuItem for the fragment's id
        return menuHelper.findMenuItem(destinationId)
    }

    /**
     * Creates a new Fragment for the corresponding Id and displays it
     *
     * @param type         Menu Type
     * @param intent         optional Intent whose extras are passed to the fragment
     * @return the menu-item of the type or null on error
     */
    fun showType(type: MenuType, intent: Intent?): MenuItem? {
        // The resolved item is returned even when showByIdWithIntent yields null.
        val item = menuHelper.findItemByType(type)
        return if (item != null) {
            showByIdWithIntent(item.itemId, intent)
            item
        } else {
            Logger2.error(FragmentNavigator::class.java.name,
                    "Error: failed to resolve menuItem for type=$type")
            null
        }
    }

    /**
     * Put the fragment for the given project menu into the container
     *
     * @param menu         Menu object
     */
    fun showMenu(menu: Menu): Pair<Boolean, MenuItem?>? {
        // Same guard as showFragment: no back-stack pop or commit after state is saved or the
        // manager is destroyed.
        if (fragmentManager.isStateSaved || fragmentManager.isDestroyed) {
            // Do not interact with the fragmentManager now
            return null
        }

        // always clear the back-stack before navigation
        fragmentManager.popBackStackImmediate(null, FragmentManager
                .POP_BACK_STACK_INCLUSIVE)

        // create a new fragment for the Menu
        val fragment = this.menuHelper.createFragmentForProjectMenu(menu)
        if (fragment == null) {
            return null
        }

        // Prepare a FragmentTransaction
        val transaction = fragmentManager.beginTransaction().setReorderingAllowed(true)

        // A project menu that maps to an app menu item is shown through that item, with the
        // fragment's arguments copied into the forwarding intent.
        if (menuHelper.isProjectMenuSupported(menu)) {
            val menuItem: MenuItem? = menuHelper.findAppMenuItem(menu)
            if (menuItem != null) {
                // prepare the intent and forward the navigation
                val intent = Intent("com.zendelix.FORWARDED_TO_BOTTOM_BAR_MENU_ITEM")
                fragment.arguments?.let { intent.putExtras(it)}

                return Pair(true, this.showItemWithIntent(menuItem, intent))
            }
        }

        // Unmapped project menus enter the container untagged, so getCurrentId returns -1 for
        // them.
        transaction.replace(this.containerId, fragment, null).addToBackStack(null)

        // Both outcomes return the same Pair, so the caller cannot tell whether the commit
        // happened.
        if (fragmentManager.isDestroyed || fragmentManager.isStateSaved) {
            // Do not interact with saved state
            return Pair(true, null)
        }
        transaction.commit()

        return Pair(true, null)
    }

    /**
     * Register the menu built from the given menu resource
     *
     * @param menuResId Menu resource id
     * @param menu Menu to register
     */
    fun populateMenu(menuResId: Int, menu: android.view.Menu) {
        menuHelper.registerMenu(menuResId, menu)
    }

    /**
     * Register a listener for menuDrawer events
     *
     * @param menuListener Instance which implements the BottomBarMenuManager.MenuListener interface
     */
    fun setMenuListener(menuListener: BottomBarMenuManager.MenuListener) {
        menuHelper.addListener(menuListener)
    }

    /**
     * Returns the Menu-Type of an bottombar item for the given MenuItemId
     *
     * @param menuItemId Id of a MenuItem
     * @return the type (e.g. "map") or null on error
     */
    fun typeForId(@IdRes menuItemId: Int): MenuType? {
        return menuHelper.getModuleType(menuItemId)
    }

    /**
     * Returns the Id for the given fragment
     *
     * @return -1 if the fragment has no numeric tag
     */
    fun idOfFragment(fragment: BaseFragment?): Int {
        // A missing fragment, a missing tag or a non-numeric tag all give -1.
        fragment?.tag?.let { tag ->
            return tag.toIntOrNull() ?: -1
        } ?: return -1
    }

    /**
     * Returns the currently active Fragment
     *
     * @return the fragment or null
     */
    fun getCurrentFragment(): MapModuleFragment? {
        // The cast assumes the container holds only MapModuleFragment instances; any other
        // fragment type throws ClassCastException.
        return fragmentManager.findFragmentById(containerId) as MapModuleFragment?
    }

    /**
     * Returns the MENU_ID of the currently active fragment or -1 if no Id is set/available
     *
     * @return Id of the current Fragment (or -1 if none)
     */
    @IdRes
    fun getCurrentId(): Int {
        val currentFragment = getCurrentFragment()
        return idOfFragment(currentFragment)
    }

    /**
     * Resolve bottom-bar item of the given menu type.
     *
     * @param menuType (e.g. "snippets")
     * @return MenuItem or null on error
     */
    fun findItem(menuType: MenuType): MenuItem? {
        return menuHelper.findItemByType(menuType)
    }

    /** Passes the map delegate on to the menu manager
     * @param mapDelegate {@link MapModuleFragment.MapHost} */
    fun setMapDelegate(mapDelegate: MapModuleFragment.MapHost) {
        menuHelper.setMapListener(mapDelegate)
    }

    /**
     * Modify visibility of bottom-bar items
     *
     * @param type (e.g. SEARCH, ROUTE_PLANNER or SUBMENU)
     * @param node JsonNode which represents the menu item
     * @param show {@code true} to show the item(s) or {@code false} to hide them
     */
    fun updateItemsVisibility(type: MenuType, node: ObjectNode?, show: Boolean) {
        menuHelper.updateItemsVisibility(type, node, show)
    }

    /**
     * Use the given ID to display the requested item
     *
     * @param menuItemId
     * @return The selected MenuItem or null on error
     */
    fun showById(@IdRes menuItemId: Int): MenuItem? {
        return showFragment(menuItemId, null, false)
    }

    /**
     * Use the given ID to display the requested item
     *
     * @param menuItemId
     * @param intent optional Intent whose extras are passed to the fragment
     * @return The selected MenuItem or null on error
     */
    fun showByIdWithIntent(@IdRes menuItemId: Int, intent: Intent?): MenuItem? {
        return this.showFragment(menuItemId, intent, false)
    }

    /**
     * Display a fragment for the given MenuItem
     *
     * @param menuItem
     * @return The selected MenuItem or null on error
     */
    fun showItem(menuItem: MenuItem) : MenuItem? {
        return showById(menuItem.itemId)
    }

    /**
     * Display a fragment for the given MenuItem and pass the extras of the given intent
     * into the fragment
     *
     * @param menuItem
     * @param intent optional Intent whose extras are passed to the fragment
     * @return The selected MenuItem or null on error
     */
    fun showItemWithIntent(menuItem: MenuItem, intent: Intent?): MenuItem? {
        return this.showByIdWithIntent(menuItem.itemId, intent)
    }

    /**
     * Sets the title and icon to the specific MenuType
     * @param menuType (e.g. "snippets" or "map")
     * @param title String with the title for the menuType
     * @param icon Drawable with the icon for the menuType
     */
    fun setTitleAndIcon(menuType: MenuType, title: String?, icon: Drawable?) {
        menuHelper.applyTitleAndIcon(menuType, title, icon)
    }

    /**
     * Returns the number of entries on the BackStack
     *
     * @return size of the BackStack (may be zero)
     */
    val backStackEntryCount: Int
        get() = fragmentManager.backStackEntryCount

    /**
     * Insertion-ordered map from destination id to the state saved when that destination was last
     * left; values may be null.
     */
    private val savedStates: MutableMap<Int, Fragment.SavedState?> = LinkedHashMap()

    companion object
}
