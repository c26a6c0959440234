/*
 * Lists the objects still waiting for community sync and lets the user start a sync. onCreateView
 * shows the time of the last complete sync and hides the sync button; onActivityCreated sets a
 * busy state, removes any old child list and observes the view model's cleanup result. A
 * successful result shows the button and a snippet list of unsynced ids without the active
 * recorded track. Any other result shows an error state with a retry that runs cleanup again.
 * Tapping sync requests a community sync and leaves the module.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.showcase.framework.MapModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.trackrecorder.TrackRecorderSettings
import de.geomobile.tourinfo.R
import app.extensions.isFragmentUsable
import app.format.FormattedText
import app.format2.FormatterFactory
import app.view.inflate.LayoutHolder
import app.menu.OoiNavigation
import app.ui.decoration.SnippetListFragment
import app.viewmodel.PendingSyncViewModel

class PendingSyncModule : MapModuleFragment(), SnippetListFragment.SnippetClickListener {

    /**
     * Read only to exclude the track that is currently being recorded from the list.
     */
    private lateinit var trackingSettings: TrackRecorderSettings
    private lateinit var viewModel: PendingSyncViewModel

    private var syncButton: Button? = null
    private var loadingState: LoadingStateView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        trackingSettings = TrackRecorderSettings(requireContext())
        viewModel = ViewModelProvider(this).get(PendingSyncViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutHolder.inflate(R.layout.fragment_pending_sync_elements_module, inflater, container)

        setupToolbar(layout.findView<Toolbar>(R.id.toolbar))

        // A null timestamp means no complete community sync has happened yet, and the never string
        // is shown instead.
        val lastFinished = RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY).lastCompleteSyncTimestamp
        val formattedLastUpdate = if (lastFinished != null) {
            FormatterFactory.create(requireContext()).createTextFormatter().formatText(lastFinished)
                .formatWithZone(17, "UTC")
        } else {
            getString(R.string.never)
        }
        layout.findView<TextView>(R.id.text_last_updated)!!.text = FormattedText.createFromResource(
            context = requireContext(),
            resId = R.string.sync_last_update
        )
            .setValue(formattedLastUpdate)
            .build()

        loadingState = layout.findView(R.id.loading_state)

        syncButton = layout.findView(R.id.button_synchronize)
        // Stays hidden until a cleanup result reports success.
        syncButton?.visibility = View.GONE
        syncButton?.setOnClickListener(this::onSyncClicked)

        markInitialized(layout.findView(R.id.fragment_container))

        return layout.root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stays busy until the first cleanup result arrives.
        loadingState?.state = LoadingStateView.State.BUSY

        // A child list restored from an earlier instance is removed, so no stale list is shown
        // before a fresh result.
        childFragmentManager.findFragmentById(R.id.fragment_container)?.also {
            if (isFragmentUsable(this)) {
                childFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }

        // The status is read afresh for every cleanup result, including retries, so each result
        // is shown against the status after that cleanup.
        viewModel.getCleanupResult().observe(lifecycleOwner, Observer {
            onSyncStatusChanged(RepositoryManager.instance(context).getSyncStatus(SyncAuthority.COMMUNITY), it)
        })
    }

    override fun onSnippetClicked(fragment: SnippetListFragment, snippet: OoiSnippet) {
        OoiNavigation.openSnippetWithTracking(fragment, snippet)
    }

    private fun onSyncStatusChanged(status: SyncStatus, success: Boolean?) {
        // A null result takes the failure branch just as false does.
        if (success == true) {
            syncButton?.visibility = View.VISIBLE
            loadingState?.state = LoadingStateView.State.IDLE

            // The unsynced ids of all groups are merged into one mutable list.
            val unsyncedObjectIds = status.unsyncedObjectIds.values.flatten().toMutableList()
            val activeTrackId = trackingSettings.getActiveTrackId()
            // remove drops only the first match and does nothing if the active track id is not in
            // the list.
            unsyncedObjectIds.remove(activeTrackId)

            if (isFragmentUsable(this)) {
                // commitAllowingStateLoss lets the list be replaced even when the result arrives
                // after the state has been saved.
                childFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, SnippetListFragment.newBuilder().setIdListSource(unsyncedObjectIds).build())
                    .commitAllowingStateLoss()
            }
        } else {
            syncButton?.visibility = View.GONE
            loadingState?.state = LoadingStateView.State.ERRONEOUS
            // Each failure sets the retry listener again, and retry leads back here through the
            // observer.
            loadingState?.setOnReloadClickListener(this::onRetryClicked)
        }
    }

    private fun onRetryClicked(view: View) {
        // The new result arrives through the observer set up in onActivityCreated.
        viewModel.cleanup()
    }

    private fun onSyncClicked(view: View) {
        // The sync is only requested here; the module navigates back without waiting for the sync
        // to finish.
        RepositoryManager.instance(context).requestCommunitySync()
        navigator().navigateBack()
    }

    companion object {

        @JvmStatic
        fun newInstance(): PendingSyncModule {
            return PendingSyncModule().apply {
                arguments = Bundle()
                    .apply {
                        putInt("module_title_id", R.string.sync_title_pending_elements)
                    }
            }
        }
    }

}
