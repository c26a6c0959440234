/*
 * Lists either saved offline content or offline maps, depending on the OfflineType that
 * newInstance stores in the arguments bundle and onCreate reads back. Both list setups share
 * navigation and swipe settings but differ in title, action menu, flagged-source flags and
 * empty-state message. While the fragment is resumed, a local broadcast receiver tracks download
 * states. It shows an indefinite progress snackbar for downloads of this fragment's type and
 * dismisses it on start, success or failure. Taps open snippets, while long-presses are allowed
 * only for snippets that carry a local offline map id.
 */
package com.zendelix.showcase.modules

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.snackbar.Snackbar
import com.zendelix.sdk.objects.BoundingBox
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet
import com.zendelix.showcase.AppNavigation
import com.zendelix.showcase.offline.DownloadState
import com.zendelix.showcase.offline.OfflineDownloadTask.OfflineType
import com.zendelix.showcase.offline.SaveOfflineService
import de.geomobile.tourinfo.R
import com.zendelix.showcase.offline.DownloadStateReceiver
import app.pages.EmptyStateBuilder
import app.format.FormattedText
import app.menu.OoiNavigation
import app.map.features.PagerData
import app.ui.decoration.SnippetListFragment
import app.log.ViewHelpers

class OfflineDownloadFragment : MapListModuleFragment(), SnippetListFragment.InteractionDelegate, SnippetListFragment.SnippetClickListener {

    companion object {
        @JvmStatic
        fun newInstance(context: Context, type: OfflineType): OfflineDownloadFragment {
            // The when covers both OfflineType values, so a bundle is always built. The OOI branch
            // keeps the delete menu, while the MAP branch clears all action menus and swaps the
            // two boolean flags of setFlaggedSource.
            val arguments = when (type) {
                OfflineType.OOI -> {
                    // Create args for the OOI list
                    val offlineContents = MapListModuleFragment.createArguments(
                        context.getString(R.string.offline_content),
                        false,
                        0,
                        arrayOf(NavigationItem.LIST),
                        SnippetListFragment.newBuilder()
                            .setActionMenus(R.menu.delete_menu)
                            .setSwipeToRefresh(false)
                            .setFlaggedSource(true, false, 2500)
                            .setEmptyViewConfiguration(
                                EmptyStateBuilder.create()
                                    .setIcon(R.drawable.tours_empty)
                                    .setMessage(context.getString(R.string.tours_no_content))
                                    .build()
                            )
                    )
                    offlineContents
                }

                OfflineType.MAP -> {
                    // Create args for the offline map list
                    val offlineMaps = MapListModuleFragment.createArguments(
                        context.getString(R.string.offline_maps),
                        false,
                        0,
                        arrayOf(NavigationItem.LIST),
                        SnippetListFragment.newBuilder()
                            .clearActionMenus()
                            .setSwipeToRefresh(false)
                            .setFlaggedSource(false, true, 2500)
                            .setEmptyViewConfiguration(
                                EmptyStateBuilder.create()
                                    .setIcon(R.drawable.tours_empty)
                                    .setMessage(context.getString(R.string.message_no_offline_maps_yet))
                                    .build()
                            )
                    )
                    offlineMaps
                }
            }

            // The "offline_type" key must match the one read in onCreate, or offlineType stays
            // null.
            arguments.putSerializable("offline_type", type)
            return OfflineDownloadFragment().apply { this.arguments = arguments }
        }
    }

    private var offlineType: OfflineType? = null
    private var downloadReceiver: BroadcastReceiver? = null
    private var snackbar: Snackbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The safe cast leaves offlineType null when the argument is missing or has another type.
        // In that case computeBoundingBox returns null.
        offlineType = arguments?.getSerializable("offline_type") as? OfflineType
        // The receiver is created once per fragment instance but only registered between onResume
        // and onPause, so download events arrive only while the fragment is resumed.
        downloadReceiver = object : DownloadStateReceiver() {
            override fun onDownloadStarted(downloadState: DownloadState) {
                // A new download clears any visible snackbar, and the next matching progress event
                // builds a fresh one.
                snackbar?.dismiss()
            }

            override fun onDownloadProgress(downloadState: DownloadState) {
                // Only progress of the same type shows the snackbar. For example, a MAP fragment
                // ignores OOI downloads.
                if (downloadState.type == offlineType) {
                    showProgressSnackbar()
                }
            }

            override fun onDownloadSucceeded(downloadState: DownloadState) {
                snackbar?.dismiss()
            }

            override fun onDownloadFailed(downloadState: DownloadState) {
                snackbar?.dismiss()
            }
        }
    }

    /**
     * Unregistering here pairs with registering in onResume, so the receiver is never registered
     * twice.
     */
    override fun onPause() {
        super.onPause()
        downloadReceiver?.also {
            LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()

        downloadReceiver?.also {
            LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(it, DownloadStateReceiver.createIntentFilter())
        }
        // The receiver is registered before the service is sent the broadcast_progress extra, so
        // broadcasts sent in response are not missed.
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(
                Intent(requireContext(), SaveOfflineService::class.java)
                    .putExtra("broadcast_progress", true)
            )
        } else {
            // With no download running, a snackbar left over from before the pause is removed.
            snackbar?.dismiss()
        }
    }

    private fun showProgressSnackbar() {
        // Without a view, for example before the view is created or after it is destroyed, nothing
        // is shown.
        val rootView = view ?: return
        // Repeated progress events reuse the snackbar already on screen instead of stacking new
        // ones.
        if (snackbar?.isShownOrQueued == true) {
            return
        }
        snackbar = Snackbar
            .make(
                rootView,
                FormattedText.createFromResource(
                    requireContext(), R.string.map_save_offline_in_progress
                ).build(),
                Snackbar.LENGTH_INDEFINITE
            )
            .setAction(R.string.details) {
                // The details action leaves this list for the main screen.
                startActivity(AppNavigation.createMainIntent(requireContext()))
            }
            .also {
                ViewHelpers.setSnackbarTextColors(it, R.color.oa_white, R.color.oa_white)
            }
        snackbar?.show()
    }

    override fun computeBoundingBox(pagerData: PagerData<OoiSnippet>): BoundingBox? {
        // Only the OOI list uses the superclass bounding box. The MAP type and a null type both
        // return null.
        return when (offlineType) {
            OfflineType.OOI -> super.computeBoundingBox(pagerData)
            else -> null
        }
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, item: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, item)
    }

    override fun canClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        // Every snippet can be tapped, and onSnippetClicked handles it.
        return true
    }

    override fun canLongClick(fragment: SnippetListFragment, item: OoiSnippet): Boolean {
        return when {
            // A long-press is allowed only for an OtherSnippet whose data is OfflineMapSnippetData
            // with a non-null localOfflineMapId. Any other snippet returns false.
            item is OtherSnippet && (item.data as? OfflineMapSnippetData)?.localOfflineMapId != null -> true
            else -> false
        }
    }
}
