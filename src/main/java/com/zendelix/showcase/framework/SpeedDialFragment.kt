/*
 * Shows a full-screen transparent dialog holding a speed-dial button whose mini buttons are built
 * from a menu resource, and reports the picked item through a local broadcast. newInstance packs
 * the menu, the hidden, pro and active item ids, the margins and the split-screen flag into the
 * arguments. onCreate inflates the menu and hides the listed items; onCreateView places the
 * button, sorts active items first and adds one animated mini button per visible item. Picking an
 * item broadcasts an intent from SpeedDialItemReceiver.createIntent and dismisses; a receiver
 * registered with createFilter gets the id in onItemSelected.
 */
package com.zendelix.showcase.framework

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.MenuRes
import androidx.core.view.ViewCompat
import androidx.core.view.forEach
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zendelix.showcase.framework.views.SpeedDialFabButton
import de.geomobile.tourinfo.R
import app.dialog2.BaseDialogFragment
import app.log.ViewHelpers
import app.view.inflate.LayoutHolder
import app.menu.PopupMenuHolder

/**
 * A full screen dialog showing a [SpeedDialFabButton], which looks similar to a FAB with popup menu items (=
 * speed dial).
 */
class SpeedDialFragment : BaseDialogFragment() {

    /**
     * Handle selected item.
     */
    open class SpeedDialItemReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The action check drops any other intent that reaches the same receiver instance.
            if (ACTION_SPEED_DIAL_ITEM_SELECTED == intent.action) {
                // A missing extra yields -1, which is passed on unchanged.
                onItemSelected(intent.getIntExtra(EXTRA_SELECTED_ITEM_ID, -1))
            }
        }

        open fun onItemSelected(selectedItemId: Int) {
            throw NullPointerException()
        }

        companion object {

            @JvmStatic
            fun createFilter(): IntentFilter {
                // The filter matches only the speed-dial action, the same one that createIntent
                // sets, so the two are used as a pair.
                val intentFilter = IntentFilter()
                intentFilter.addAction(ACTION_SPEED_DIAL_ITEM_SELECTED)
                return intentFilter
            }

            @JvmStatic
            fun createIntent(selectedItemId: Int): Intent {
                val intent = Intent(ACTION_SPEED_DIAL_ITEM_SELECTED)
                intent.putExtra(EXTRA_SELECTED_ITEM_ID, selectedItemId)
                return intent
            }
        }
    }

    /**
     * Set in onCreate and read in onCreateView, which runs later, so it is initialized before use.
     */
    private lateinit var menu: Menu
    private var fab: SpeedDialFabButton? = null
    private var touchGuard: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent)

        // Arguments are required; a fragment created without newInstance fails here with
        // IllegalArgumentException.
        val args = arguments ?: throw IllegalArgumentException("Must not be started without menu parameter")

        @MenuRes val menuResource = args.getInt("menu_resource")
        menu = PopupMenuHolder(requireContext())
            .setMenuResource(menuResource)
            .menu

        // Ids not found in the menu give a null from findItem and are skipped.
        arguments?.getIntArray("hidden_item_ids")?.let {
            for (id in it) {
                menu.findItem(id)?.isVisible = false
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val holder = LayoutHolder.inflate(R.layout.fragment_speed_dial, inflater, container)

        fab = holder.findView(R.id.fab)
        fab?.setFabImageResource(R.drawable.ic_clear_group_a_24dp)
        fab?.setOnClickListener { onFabContainerClick(it) }

        // Expected as four values in the order left, top, right, bottom.
        val customMargins = arguments?.getIntArray("custom_margins")

        fab?.layoutParams?.let {
            if (customMargins != null && it is ViewGroup.MarginLayoutParams) {
                // In right-to-left layouts the left and right values swap, e.g. [16, 0, 32, 8]
                // becomes setMargins(32, 0, 16, 8).
                if (requireContext().resources.getBoolean(R.bool.is_right_to_left)) {
                    it.setMargins(customMargins[2], customMargins[1], customMargins[0], customMargins[3])
                } else {
                    it.setMargins(customMargins[0], customMargins[1], customMargins[2], customMargins[3])
                }
                // Assigning the params back makes the view pick up the changed margins.
                fab?.layoutParams = it
            }
        }

        // For split screen layouts, shift the fab by the width outside of the pane once the fab is laid out.
        val currentFab = fab
        if (currentFab != null) {
            // If the button is already laid out the shift is applied at once; otherwise it waits
            // for the first layout pass.
            if (ViewCompat.isLaidOut(currentFab) && !currentFab.isLayoutRequested) {
                val adjustForSplitScreen = arguments?.getBoolean("adjust_for_split_screen", false) ?: false

                if (ViewHelpers.isTabletLayout(requireActivity()) && adjustForSplitScreen) {
                    val width = resources.displayMetrics.widthPixels
                    val originalPaneWidth = ViewHelpers.getPaneWidth(requireContext())
                    // Example: a 2000 px screen with an 800 px pane gives an empty area of 1200,
                    // so the button moves 1200 px to the left.
                    val emptyAreaWidth = width - originalPaneWidth
                    fab?.translationX = -emptyAreaWidth.toFloat()
                }
            } else {
                currentFab.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

                    override fun onLayoutChange(
                        view: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        // Removed first so that later layout passes do not apply the shift again.
                        view.removeOnLayoutChangeListener(this)
                        val adjustForSplitScreen = arguments?.getBoolean("adjust_for_split_screen", false) ?: false

                        if (ViewHelpers.isTabletLayout(requireActivity()) && adjustForSplitScreen) {
                            val width = resources.displayMetrics.widthPixels
                            val originalPaneWidth = ViewHelpers.getPaneWidth(requireContext())
                            val emptyAreaWidth = width - originalPaneWidth
                            fab?.translationX = -emptyAreaWidth.toFloat()
                        }
                    }
                })
            }
        }

        touchGuard = holder.findView(R.id.view_touch_guard)
        touchGuard?.setOnClickListener { onTouchGuardClick(it) }

        // In landscape, but not in split screen, the mini buttons are laid out horizontally.
        if (ViewHelpers.isLandscape(requireContext()) && !ViewHelpers.isInSplitScreen(requireActivity())) {
            fab?.setHorizontalLayout()
        }

        // Sort active menu items to the front
        val menuItems = mutableListOf<MenuItem>()
        menu.forEach { menuItems.add(it) }
        if (menuItems.size > 1) {
            // false sorts before true, so active items come first; the sort is stable, so menu
            // order is kept within each group. For example, A (inactive), B (active), C (inactive)
            // become B, A, C.
            menuItems.sortWith(object : Comparator<MenuItem> {
                override fun compare(lhs: MenuItem, rhs: MenuItem): Int {
                    return compareValues(
                        !isActive(lhs),
                        !isActive(rhs)
                    )
                }
            })
        }

        for (menuItem in menuItems) {
            // Hidden items are skipped here after sorting, so they take up no slot.
            if (!menuItem.isVisible) {
                continue
            }

            val miniFab = fab?.addMiniFab(
                modeName = menuItem.title,
                modeDrawable = menuItem.icon,
                showBadge = isActive(menuItem),
                showLabel = true,
                showProIcon = isPro(menuItem)
            ) { onSpeedDialItemClick(menuItem, it) }

            if (miniFab != null) {
                // Each mini button starts transparent and collapsed vertically, then grows and
                // fades in.
                miniFab.alpha = 0f
                miniFab.scaleY = 0f
                miniFab.animate().scaleY(1f).alpha(1f).start()
            }
        }

        // The main button fades in at the same time as its mini buttons.
        fab?.alpha = 0f
        fab?.animate()?.alpha(1f)?.start()

        return holder.root
    }

    private fun onFabContainerClick(view: View) {
        dismiss()
    }

    private fun onTouchGuardClick(view: View) {
        dismiss()
    }

    private fun onSpeedDialItemClick(menuItem: MenuItem, view: View) {
        // Only receivers registered with LocalBroadcastManager in this app get the item id.
        LocalBroadcastManager.getInstance(requireContext())
            .sendBroadcast(SpeedDialItemReceiver.createIntent(menuItem.itemId))
        dismiss()
    }

    private fun isActive(menuItem: MenuItem): Boolean {
        val activeItemIds = arguments?.getIntArray("active_item_ids")
        // An item is active when its id is in the active list; a missing list means no item is
        // active.
        return activeItemIds?.find { it == menuItem.itemId } != null
    }

    fun isPro(menuItem: MenuItem): Boolean {
        val proItemIds = arguments?.getIntArray("pro_item_ids")
        // Same lookup as isActive, but over the pro ids; it controls the pro icon on the mini
        // button.
        return proItemIds?.find { it == menuItem.itemId } != null
    }

    companion object {

        /**
         * Shared by createIntent, createFilter and onReceive, so sender and receiver agree on the
         * action and the extra key.
         */
        private const val ACTION_SPEED_DIAL_ITEM_SELECTED = "com.zendelix.showcase.SPEED_DIAL_ITEM_SELECTED"
        private const val EXTRA_SELECTED_ITEM_ID = "selected_item_id"

        /**
         * @param menuResource The menu resource for the speed dial menu.
         * @param customMargins The margins of the fab container, left, top, right, bottom in this order.
         * @param hiddenItemIds The menu item IDs from [menuResource] to hide.
         */
        @JvmStatic
        fun newInstance(
            adjustForSplitScreen: Boolean = true,
            @MenuRes menuResource: Int,
            customMargins: IntArray? = null,
            hiddenItemIds: IntArray? = null,
            @IdRes proItemIds: IntArray? = null,
            @IdRes activeItemIds: IntArray? = null
        ): SpeedDialFragment {
            // Null arrays are stored as null and read back as null, which turns off hiding, custom
            // margins, pro icons or badges.
            val args = Bundle()
            args.putBoolean("adjust_for_split_screen", adjustForSplitScreen)
            args.putInt("menu_resource", menuResource)
            args.putIntArray("hidden_item_ids", hiddenItemIds)
            args.putIntArray("custom_margins", customMargins)
            args.putIntArray("pro_item_ids", proItemIds)
            args.putIntArray("active_item_ids", activeItemIds)

            val fragment = SpeedDialFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
