/*
 * Shows the offline-mode screen: a switch that turns offline mode on or off, a button for
 * downloading a new offline map, and two galleries listing offline maps and offline content. The
 * switch and the button both wait for a map interaction and for the offline-access result. An
 * upgrade page is shown unless access is granted, the map has a location source, or both the
 * destination_app and offline resource flags are set. A download-state receiver is registered in
 * onResume and removed in onPause. While it is registered, progress broadcasts show an indefinite
 * snackbar and start, success or cancel broadcasts dismiss it.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineDownloadTask
import com.zendelix.showcase.offline.SaveOfflineService
import de.geomobile.tourinfo.R
import app.extensions.isFragmentUsable
import app.format.FormattedText
import app.action.KnowledgePageFragment
import app.membership.observeOfflineAccess
import app.menu.OoiNavigation
import com.zendelix.showcase.offline.DownloadStateReceiver
import com.zendelix.showcase.offline.OfflineSettings
import app.pages.EmptyStateBuilder
import app.purchase.PurchaseManager
import app.ui.decoration.OoiSnippetsGalleryFragment
import app.ui.decoration.SnippetListFragment
import app.logging.Logger2
import app.log.ViewHelpers
import app.view.inflate.LayoutHolder

class OfflineModeFragment : MapModuleFragment(), OoiSnippetsGalleryFragment.OnSeeAllClickListener,
    SnippetListFragment.SnippetClickListener {

    /**
     * Created in onCreate, which runs before onCreateView reads it to set the switch's first
     * state.
     */
    private lateinit var offlineSettings: OfflineSettings
    private lateinit var broadcastReceiver: BroadcastReceiver

    private var offlineSwitch: SwitchMaterial? = null
    private var downloadButton: Button? = null

    /**
     * Holds at most one snackbar; showDownloadSnackbar reuses it while it is visible.
     */
    private var downloadSnackbar: Snackbar? = null

    private inner class OfflineSwitchListener : CompoundButton.OnCheckedChangeListener {

        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // With no map interaction, the toggle is never saved to offlineSettings.
            withMapInteraction { mapInteraction ->
                mapInteraction ?: return@withMapInteraction
                observeOfflineAccess {
                    val resources = resources
                    // Example: access false, no location source, destination_app true and offline
                    // false gives false inside the parentheses, so the upgrade dialog is shown.
                    val showUpgradeDialog = !(it
                            || mapInteraction.hasLocationSource()
                            || (resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)))

                    if (showUpgradeDialog) {
                        if (PurchaseManager.isProUpgradeEnabled(requireContext())) {
                            OoiNavigation.showKnowledgePage(
                                this@OfflineModeFragment,
                                KnowledgePageFragment.Config(OoiNavigation.HelpPage.SAVE_OFFLINE)
                            )
                            // The listener is detached before the switch is reset to false, so the
                            // reset does not call onCheckedChanged again; it is then reattached.
                            offlineSwitch?.setOnCheckedChangeListener(null)
                            offlineSwitch?.isChecked = false
                            offlineSwitch?.setOnCheckedChangeListener(this)
                            return@observeOfflineAccess
                        } else {
                            // When the upgrade is not offered, only a warning is logged. The
                            // setting is left unsaved and the switch keeps its new position.
                            Logger2.warn(
                                this.javaClass.name,
                                "Users should not have the UI option to download items, please check this!"
                            )
                            return@observeOfflineAccess
                        }
                    }

                    // The user's choice is saved only after all the access checks pass.
                    offlineSettings.isOfflineModeEnabled = isChecked
                }
            }
        }
    }

    override fun onSeeAllClick(fragment: OoiSnippetsGalleryFragment) {
        // The tags matched here are the ones given to the two galleries in onCreateView. Any other
        // tag is ignored.
        when (fragment.tag) {
            "offline_maps_fragment" -> host.startWithTransitions(
                OfflineDownloadFragment.newInstance(
                    requireContext(),
                    OfflineDownloadTask.OfflineType.MAP
                ),
                null
            )
            "offline_content_fragment" -> host.startWithTransitions(
                OfflineDownloadFragment.newInstance(
                    requireContext(),
                    OfflineDownloadTask.OfflineType.OOI
                ),
                null
            )
        }
    }

    /**
     * Each snippet clicked in either gallery opens through OoiNavigation with tracking.
     */
    override fun onSnippetClicked(fragment: SnippetListFragment, ooiSnippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, ooiSnippet)
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    /////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        offlineSettings = OfflineSettings(requireContext())
        // The receiver is built once, here, and onResume and onPause register and unregister the
        // same instance.
        broadcastReceiver = object : DownloadStateReceiver() {
            override fun onDownloadStarted(downloadState: DownloadState) {
                if (downloadSnackbar != null) {
                    downloadSnackbar!!.dismiss()
                }
            }

            override fun onDownloadSucceeded(downloadState: DownloadState) {
                if (downloadSnackbar != null) {
                    downloadSnackbar!!.dismiss()
                }
            }

            override fun onDownloadCancelled(downloadState: DownloadState) {
                if (downloadSnackbar != null) {
                    downloadSnackbar!!.dismiss()
                }
            }

            override fun onDownloadProgress(downloadState: DownloadState) {
                // Progress broadcasts can come repeatedly. showDownloadSnackbar reuses a snackbar
                // that is still visible, so they do not stack.
                showDownloadSnackbar()
            }
        }

        // The feature impression is recorded only on a real creation, not when the fragment is
        // recreated after a configuration change.
        if (!isConfigurationChanged) {
            AnalyticsFacade.trackFeatureImpression(AnalyticsFacade.FeatureImpression.OFFLINE_MODE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = LayoutHolder.inflate(
            R.layout.fragment_offline_mode_module,
            inflater,
            container
        )
        val toolbar = root.findViewById(R.id.toolbar) as Toolbar?
        setupToolbarWithDefaults(toolbar)

        // If the destination app is disabled, show the Pro badge
        if (!resources.getBoolean(R.bool.destination_app__enabled) && toolbar != null) {
            // The badge is added only when the toolbar was found and destination_app is disabled.
            val proBadgeImageView = ImageView(toolbar.context)
            proBadgeImageView.setImageResource(R.drawable.ic_pro_app_bar_24dp)
            toolbar.addView(proBadgeImageView)
        }

        offlineSwitch = root.findViewById(R.id.switch_active)
        // The saved state is set before the listener is attached, so this first setting does not
        // count as a user toggle.
        offlineSwitch?.isChecked = offlineSettings.isOfflineModeEnabled
        offlineSwitch?.setOnCheckedChangeListener(OfflineSwitchListener())

        downloadButton = root.findViewById(R.id.button_new_offline_map)
        // The button stays hidden until the offline-access result arrives.
        downloadButton?.visibility = View.GONE

        withMapInteraction {
            observeOfflineAccess {
                this.downloadButton?.apply {
                    // The button is visible when access is granted, when the pro upgrade is
                    // offered, or when both the destination_app and offline flags are set. Unlike
                    // the click handler, this check ignores the location source.
                    visibility = if (it || PurchaseManager.isProUpgradeEnabled(requireContext())
                        || (this@OfflineModeFragment.resources.getBoolean(R.bool.destination_app__enabled)
                                && (this@OfflineModeFragment.resources.getBoolean(R.bool.offline__enabled)))
                    ) View.VISIBLE else View.GONE
                }
            }
        }

        downloadButton?.setOnClickListener {
            withMapInteraction { mapInteraction ->
                mapInteraction ?: return@withMapInteraction
                observeOfflineAccess {
                    // The same three conditions as the switch listener, in a different order.
                    val showUpgradeDialog = !(it
                            || (resources.getBoolean(R.bool.destination_app__enabled) && resources.getBoolean(R.bool.offline__enabled)) ||
                            mapInteraction.hasLocationSource())

                    if (showUpgradeDialog) {
                        if (PurchaseManager.isProUpgradeEnabled(requireContext())) {
                            OoiNavigation.showKnowledgePage(
                                this,
                                KnowledgePageFragment.Config(OoiNavigation.HelpPage.SAVE_OFFLINE)
                            )
                            return@observeOfflineAccess
                        } else {
                            Logger2.warn(
                                javaClass.name,
                                "Users should not have the UI option to download items, please check this!"
                            )
                            return@observeOfflineAccess
                        }
                    } else if (!mapInteraction.isMapDownloadable && !mapInteraction.hasLocationSource()) {
                        Toast.makeText(
                            requireContext(),
                            requireContext().getString(R.string.map_download_aerial_not_available),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Leaves this screen before opening the map activity, where the download
                        // continues.
                        handleBack()
                        startActivity(AppNavigation.createMapIntent(requireContext()))
                    }
                }
            }
        }

        // Both galleries are added in a single transaction, and only when the container is empty,
        // so recreating the view does not duplicate them.
        if (isFragmentUsable && childFragmentManager.findFragmentById(R.id.fragment_container) == null) {
            val mapSnippetListFragmentBuilder = SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setFlaggedSource(false, true, 2500)
                .setMaxVisibleItems(3)
                .setEmptyViewConfiguration(
                    EmptyStateBuilder.create()
                        .setImageRes(R.drawable.tours_empty)
                        .setTitle(getString(R.string.message_no_offline_maps_yet))
                        .build()
                )

            val mapFragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.offline_maps))
                .setTitleIconResId(R.drawable.ic_map)
                .setShowCountAsSubtitle(true)
                .setUseLargeHeaderPadding(true)
                .setHeaderShowButton(true)
                .setListBuilder(mapSnippetListFragmentBuilder)
                .build()

            val ooiSnippetListFragmentBuilder = SnippetListFragment.newBuilder()
                .clearActionMenus()
                .setSwipeToRefresh(false)
                .setNestedScrollingEnabled(false)
                .setFlaggedSource(true, false, 2500)
                .setMaxVisibleItems(3)
                .setEmptyViewConfiguration(
                    EmptyStateBuilder.create()
                        .setImageRes(R.drawable.tours_empty)
                        .setTitle(getString(R.string.tours_no_content))
                        .build()
                )

            val contentFragment = OoiSnippetsGalleryFragment.newBuilder()
                .setHeaderTitle(getString(R.string.offline_content))
                .setTitleIconResId(R.drawable.ic_offline)
                .setShowCountAsSubtitle(true)
                .setUseLargeHeaderPadding(true)
                .setHeaderShowButton(true)
                .setListBuilder(ooiSnippetListFragmentBuilder)
                .build()

            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, mapFragment, "offline_maps_fragment")
                .add(R.id.fragment_container, contentFragment, "offline_content_fragment")
                .commit()
        }

        // Called after the child fragments are committed, passing in the container they were added
        // to.
        markInitialized(root.findViewById<View>(R.id.fragment_container))
        return root.root
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the registration in onResume, so the snackbar only reacts
        // while the screen is resumed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(broadcastReceiver, DownloadStateReceiver.createIntentFilter())

        // When the service is running, it is sent an intent with "broadcast_progress" set to true.
        // When it is not running, no download will dismiss the snackbar, so any leftover one is
        // dismissed here.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java).putExtra(
                    "broadcast_progress",
                    true
                )
            )
        } else {
            if (downloadSnackbar != null) {
                downloadSnackbar!!.dismiss()
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Download Snackbar
    //
    /////////////////////////////////////////////////////////////////////////

    private fun showDownloadSnackbar() {
        // Without a view the snackbar has nothing to anchor to, so nothing is shown.
        val view = view ?: return

        // A new snackbar is built only when none exists or the previous one is no longer shown.
        if (downloadSnackbar == null || !downloadSnackbar!!.isShown) {
            // LENGTH_INDEFINITE keeps it on screen until the receiver or onResume dismisses it.
            // Its action opens the offline screen.
            downloadSnackbar = Snackbar.make(
                view,
                FormattedText.createFromResource(requireContext(), R.string.map_save_offline_in_progress)
                    .build(),
                Snackbar.LENGTH_INDEFINITE
            )
                .setAction(R.string.details) { startActivity(AppNavigation.createOfflineIntent(requireContext())) }

            ViewHelpers.setSnackbarTextColors(
                downloadSnackbar!!,
                R.color.oa_white,
                R.color.oa_white
            )

            downloadSnackbar?.show()
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // Companion object
    //
    /////////////////////////////////////////////////////////////////////////

    companion object {

        @JvmStatic
        fun newInstance(): OfflineModeFragment {
            val arguments = Bundle()
            // The only argument set is the module title, R.string.offline_mode.
            arguments.putInt("module_title_id", R.string.offline_mode)

            val fragment = OfflineModeFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
