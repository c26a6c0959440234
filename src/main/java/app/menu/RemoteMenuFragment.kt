/*
 * Builds a vertical list of menu entries from the menus published by MenuViewModel, keeping only
 * group menus whose names were passed in the fragment arguments. onCreate reads those names,
 * onCreateView binds the container views, and onActivityCreated observes the menu data, rebuilding
 * the list on each emission or showing a reload prompt when the data is null. addMenuItem styles
 * one TextView per entry, loads its icon asynchronously, recurses into group children and places
 * dividers around groups. Clicks on non-group entries go to the optional delegate listener.
 */
package app.menu

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import app.log.ResourceHelper
import app.util.DimensionUtils
import app.view.inflate.LayoutHolder
import app.viewmodel.MenuViewModel
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAX
import com.zendelix.sdk.api.image.IconFontIconQuery
import com.zendelix.sdk.objects.project.menu.GroupMenu
import com.zendelix.sdk.objects.project.menu.Menu
import com.zendelix.showcase.content.verbose.views.DividerView
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import de.geomobile.tourinfo.R

/**
 * Remote menu fragment
 *
 * Requires Delegate
 * - OnMenuClickListener (Optional)
 */
class RemoteMenuFragment : BaseFragment() {

    /**
     * Interface used for propagating click events on menu items
     */
    interface OnMenuClickListener {
        /**
         * The menu item has been clicked
         *
         * @param fragment Fragment containing the menu view
         * @param menu The clicked menu item
         */
        fun onMenuItemClick(fragment: RemoteMenuFragment, menu: Menu)
    }

    /**
     * Scoped to this fragment through ViewModelProvider(this).
     */
    private lateinit var viewModel: MenuViewModel
    /**
     * Set once in onCreate and never empty, because of the hamburger fallback there.
     */
    private lateinit var visibleMenuNames: List<GroupMenu.Name>

    /**
     * Bound in onCreateView; every use goes through a safe call, so a view missing from the layout
     * is skipped rather than failing.
     */
    private var loadingStateView: LoadingStateView? = null
    private var menuContainer: LinearLayoutCompat? = null
    private var dividerBottom: View? = null

    /**
     * Optional; when it is null, clicks on entries do nothing.
     */
    @BaseFragment.Delegate
    private var menuClickListener: OnMenuClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(MenuViewModel::class.java)

        // Missing arguments or a missing array both give an empty list.
        val menuNames = arguments?.getStringArray(MENU_NAMES)?.asIterable()
            ?: emptyList()

        // Raw names that GroupMenu.Name.from cannot map are dropped, and if none remain, for
        // example arguments of ["unknown"], the list becomes [HAMBURGER_MENU].
        visibleMenuNames = menuNames.mapNotNull { GroupMenu.Name.from(it) }
            .ifEmpty { listOf(GroupMenu.Name.HAMBURGER_MENU) }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val layoutHolder =
            LayoutHolder.inflate(R.layout.fragment_remote_menu, inflater, container)

        loadingStateView = layoutHolder.findView(R.id.loading_state) as LoadingStateView?
        menuContainer = layoutHolder.findView(R.id.menu_container) as LinearLayoutCompat?
        dividerBottom = layoutHolder.findView(R.id.divider_bottom)

        return layoutHolder.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The busy state stays until the first emission arrives.
        loadingStateView?.setState(LoadingStateView.State.BUSY)

        // Each emission rebuilds the whole list, so the container is cleared and the divider
        // hidden first to avoid duplicated entries.
        viewModel.getMenus().observe(lifecycleOwner) { menus ->
            dividerBottom?.visibility = View.GONE

            menuContainer?.removeAllViews()

            if (menus != null) {
                loadingStateView?.setState(LoadingStateView.State.IDLE)

                // A menu that is not a GroupMenu yields a null name and is dropped, because
                // visibleMenuNames holds no null.
                val visibleMenus = menus
                    .filter { visibleMenuNames.contains((it as? GroupMenu)?.groupName) }

                val value = TypedValue()
                requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)

                // A top-level group adds only its items, not itself; items that are groups become
                // gray headers inside addMenuItem.
                visibleMenus.forEach { menu ->
                    if (menu.menuType == Menu.MenuType.GROUP) {
                        (menu as? GroupMenu)?.items?.forEach {
                            addMenuItem(requireContext(), it)
                        }
                    } else {
                        addMenuItem(requireContext(), menu)
                    }
                }

                // The bottom divider shows only when at least one view was added.
                dividerBottom?.visibility =
                    if ((menuContainer?.childCount ?: 0) > 0) View.VISIBLE else View.GONE
            } else {
                // A null value is treated as a load failure; the reload button calls
                // viewModel.load(), and its result comes back through this same observer.
                loadingStateView?.setState(LoadingStateView.State.ERRONEOUS)
                loadingStateView?.setMessage(getString(R.string.action_try_reload))
                loadingStateView?.setOnReloadClickListener {
                    viewModel.load()
                }
            }
        }
    }

    private fun addMenuItem(context: Context, menu: Menu) {
        // The theme attribute is resolved to a drawable resource id and used as the item's
        // pressed-state foreground.
        val value = TypedValue()
        val theme = context.theme
        theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        val selectableItemBackgroundId = value.resourceId

        // Group headers get gray text and leaf entries black text; the same color is sent in the
        // icon query so the icon matches the text.
        val textColor = ContextCompat.getColor(
            requireContext(),
            if (menu.menuType == Menu.MenuType.GROUP) {
                R.color.oa_gray_4b
            } else {
                R.color.oa_black
            }
        )

        val menuItem = TextView(context).apply {
            text = menu.title
            foreground =
                ContextCompat.getDrawable(ContextThemeWrapper(context, R.style.AppThemeLight), selectableItemBackgroundId)
            setTextColor(textColor)
            setBackgroundResource(R.drawable.menu_item_background_ripple)
            // This is the gap between the leading icon and the text.
            compoundDrawablePadding = DimensionUtils.dpToPx(context, 32f)
            val sidePadding = DimensionUtils.dpToPx(context, 16f)
            val verticalPadding = DimensionUtils.dpToPx(context, 12f)
            setPaddingRelative(
                sidePadding,
                verticalPadding,
                sidePadding,
                verticalPadding
            )
            gravity = Gravity.CENTER_VERTICAL
            // Group headers use 13sp and leaf entries 14sp.
            setTextSize(
                TypedValue.COMPLEX_UNIT_SP,
                if (menu.menuType == Menu.MenuType.GROUP) {
                    13f
                } else {
                    14f
                }
            )
            Typeface.create("sans-serif-medium", Typeface.NORMAL)?.also {
                setTypeface(it, Typeface.NORMAL)
            }
        }

        // Set icon
        menu.icon?.iconClass?.also { iconClass ->
            val iconUrl = OAX(requireContext()).platformData().iconFontIconUrl(
                IconFontIconQuery.builder()
                    .height(256)
                    .name(iconClass)
                    .color(textColor)
                    .density(IconFontIconQuery.Density.XXXDPI)
                    .build()
            )

            // The icon is requested at height 256 for XXXDPI and decoded into a 24dp square
            // target; entries without an icon class get no icon.
            val size = DimensionUtils.dpToPx(requireContext(), 24f)

            // The request is tied to menuItem; onLoadCleared puts the placeholder back so a
            // released drawable is not left on screen.
            OAGlide.with(menuItem).load(iconUrl).into(object : CustomTarget<Drawable>(size, size) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    menuItem.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    menuItem.setCompoundDrawablesWithIntrinsicBounds(placeholder, null, null, null)
                }
            })
        }

        // A divider is added before a group header unless the container is empty or already ends
        // in a divider, for example the closing divider of the previous group.
        if (menu.menuType == Menu.MenuType.GROUP) {
            menuContainer?.also { viewGroup ->
                if (viewGroup.childCount != 0 && viewGroup.children.lastOrNull() !is DividerView) {
                    viewGroup.addView(DividerView(context))
                }
            }
        }

        // Each entry spans the full width at a fixed height of 48dp.
        menuContainer?.addView(
            menuItem, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DimensionUtils.dpToPx(requireContext(), 48f)
            )
        )

        // Only leaf entries are clickable; a group adds its children under its header and then
        // closes with a divider.
        if (menu.menuType != Menu.MenuType.GROUP) {
            menuItem.setOnClickListener {
                menuClickListener?.onMenuItemClick(this, menu)
            }
        } else {
            (menu as? GroupMenu)?.items?.forEach {
                addMenuItem(context, it)
            }
            menuContainer?.addView(DividerView(context))
        }
    }

    companion object {

        /**
         * Bundle key for the raw names of the visible menus.
         */
        private const val MENU_NAMES = "visible_menu_names"

        @JvmStatic
        fun newInstance(context: Context): RemoteMenuFragment {
            // The menu identifier comes from a string resource; an unrecognised value falls back
            // to the hamburger menu.
            val menuId = ResourceHelper.getStringResource(context, "menu__main_menu_identifier")

            return createWithMenuNames(
                listOf(
                    GroupMenu.Name.from(menuId) ?: GroupMenu.Name.HAMBURGER_MENU
                )
            )
        }

        @JvmStatic
        fun createWithMenuNames(visibleMenuNames: List<GroupMenu.Name>): RemoteMenuFragment =
            RemoteMenuFragment().apply {
                arguments = Bundle().apply {
                    // The names are stored as raw values so that onCreate can map them back with
                    // GroupMenu.Name.from.
                    putStringArray(MENU_NAMES, visibleMenuNames.map { it.mRawValue }.toTypedArray())
                }
            }
    }
}
