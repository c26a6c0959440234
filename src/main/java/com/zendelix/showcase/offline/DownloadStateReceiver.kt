/*
 * Turns the service's four broadcast actions into callbacks, synthesising a start event because
 * the service sends only progress, success, fail and cancel. It remembers the content or map id
 * and region id of the download in progress so a repeated progress broadcast is not taken as a new
 * start. Any final action clears that memory, so the next progress broadcast counts as a start.
 */
package com.zendelix.showcase.offline

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * Hears the download broadcasts of [SaveOfflineService]. The first progress of a download counts
 * as its start.
 */
abstract class DownloadStateReceiver : BroadcastReceiver() {

    /**
     * Content id, or offline map id if there is none, paired with the region id of the last
     * progress broadcast; null between downloads.
     */
    private var current: Pair<String?, Long>? = null

    open fun onDownloadStarted(downloadState: DownloadState) {}
    open fun onDownloadProgress(downloadState: DownloadState) {}
    open fun onDownloadSucceeded(downloadState: DownloadState) {}
    open fun onDownloadFailed(downloadState: DownloadState) {}
    open fun onDownloadCancelled(downloadState: DownloadState) {}

    override fun onReceive(context: Context?, intent: Intent?) {
        // Broadcasts without a state extra are ignored.
        val state = intent?.getParcelableExtra<DownloadState>(SaveOfflineService.IntentExtra.DOWNLOAD_STATE) ?: return
        val key = (state.ooiId ?: state.offlineMapId()) to state.regionId
        when (intent.action) {
            SaveOfflineService.IntentAction.PROGRESS -> {
                // The region id arrives mid-download (-1 before): only a change from a known id is a new download.
                if (current?.let { it.first == key.first && (it.second < 0 || it.second == key.second) } != true) onDownloadStarted(state)
                current = key
                onDownloadProgress(state)
            }
            SaveOfflineService.IntentAction.SUCCESS -> { current = null; onDownloadSucceeded(state) }
            SaveOfflineService.IntentAction.FAIL -> { current = null; onDownloadFailed(state) }
            SaveOfflineService.IntentAction.CANCEL -> { current = null; onDownloadCancelled(state) }
        }
    }

    companion object {
        @JvmStatic
        fun createIntentFilter() = IntentFilter().apply {
            addAction(SaveOfflineService.IntentAction.PROGRESS)
            addAction(SaveOfflineService.IntentAction.SUCCESS)
            addAction(SaveOfflineService.IntentAction.FAIL)
            addAction(SaveOfflineService.IntentAction.CANCEL)
        }
    }
}
