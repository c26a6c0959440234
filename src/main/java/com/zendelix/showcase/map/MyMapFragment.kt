/*
 * Presents the "My Map" list screen on top of the shared map search screen and adds two switches
 * to its app bar. The switches start from the view model's stored state, and each toggle goes
 * through a membership check: with access the matching setting is written to MapContentViewModel,
 * without it the help page is shown and both switches are turned back off. create() assembles the
 * list source and screen arguments the base screen reads.
 */
package com.zendelix.showcase.map

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import app.action.KnowledgePageFragment
import app.livedata.MapContentViewModel
import app.logging.Logger2
import app.membership.MembershipGuards
import app.menu.OoiNavigation
import app.pages.EmptyStateBuilder
import app.purchase.PurchaseManager
import app.ui.decoration.SnippetListFragment
import app.view.inflate.LayoutHolder
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.sdk.api.sync.query.MyMapRepositoryQuery
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.modules.MapListModuleFragment
import com.zendelix.showcase.modules.MapListModuleFragment.NavigationItem
import com.zendelix.showcase.modules.MapSearchFragment
import de.geomobile.tourinfo.R

class MyMapFragment : MapSearchFragment(), CompoundButton.OnCheckedChangeListener {

    private var activeSwitch: SwitchCompat? = null
    private var recentTracksSwitch: SwitchCompat? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The impression is recorded only on a fresh creation, not when the fragment is rebuilt
        // after a configuration change.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.MY_MAP)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The base class builds the main layout; the extra switches are then inflated and attached
        // to its "app bar start" container, which may be absent, in which case they are not shown.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Additional views in the "app bar start" area.

        val appBar = rootView?.findViewById<AppBarLayout>(R.id.app_bar_start)
        val holder = LayoutHolder.inflate(R.layout.my_map_additional_switches, inflater, container)
        appBar?.addView(holder.root)

        activeSwitch = holder.findView(R.id.switch_active)
        activeSwitch?.let {
            val activity = activity
            // With no activity attached the switch starts unchecked.
            it.isChecked = activity?.application?.let { application ->
                MapContentViewModel[application].isMyMapEnabled
            } ?: false
        }
        // The listener is attached after setting the initial state so restoring the stored value
        // does not count as a user toggle.
        activeSwitch?.setOnCheckedChangeListener(this)

        recentTracksSwitch = holder.findView(R.id.switch_recent_tracks)
        recentTracksSwitch?.let {
            val activity = activity
            it.isChecked = activity?.application?.let { application ->
                MapContentViewModel[application].isRecentTracksEnabled
            } ?: false
        }
        recentTracksSwitch?.setOnCheckedChangeListener(this)

        return rootView
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The toggle is applied only after the access check answers, inside its callback.
        MembershipGuards.observeMyMapAccess(this) { hasAccess ->
            if (hasAccess) {
                activity?.application?.let { application ->
                    if (buttonView == activeSwitch) {
                        MapContentViewModel[application].updateMyMapEnabled(isChecked)
                    }
                    else if (buttonView == recentTracksSwitch) {
                        MapContentViewModel[application].updateRecentTracksEnabled(isChecked)
                    }
                }
            }
            else {
                // Without access, the help page is shown only when a pro upgrade can be offered.
                if (PurchaseManager.isProUpgradeEnabled(requireContext())) {
                    OoiNavigation.showKnowledgePage(
                        this,
                        KnowledgePageFragment.Config(OoiNavigation.HelpPage.MY_MAP)
                    )

                    // Reset switches
                    activeSwitch?.setOnCheckedChangeListener(null)
                    activeSwitch?.isChecked = false
                    activeSwitch?.setOnCheckedChangeListener(this)
                    recentTracksSwitch?.setOnCheckedChangeListener(null)
                    recentTracksSwitch?.isChecked = false
                    recentTracksSwitch?.setOnCheckedChangeListener(this)
                }
                else {
                    // This branch only logs; the switches keep the state the user gave them.
                    Logger2.warn(javaClass.name, "Users should not have the UI option to download items, please check this!")
                }
            }
        }
    }

    companion object {

        @JvmStatic
        fun create(context: Context): MyMapFragment {
            // The list draws from the My Map repository, shows a plain empty-list text and offers
            // select-all and delete menus.
            val listBuilder = SnippetListFragment.newBuilder()
                .setRepositorySource(MyMapRepositoryQuery.builder().build())
                .setEmptyViewConfiguration(
                    EmptyStateBuilder.create()
                        .setText(context.getString(R.string.empty_list))
                        .build()
                )
                .setActionMenus(R.menu.select_all_menu, R.menu.delete_menu)

            // The title, flags and the single LIST navigation item are packed with the list
            // builder into the arguments the base list screen reads.
            val arguments = MapListModuleFragment.createArguments(
                context.getString(R.string.myMap),
                true,
                0,
                arrayOf(NavigationItem.LIST),
                listBuilder
            )
            val fragment = MyMapFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
