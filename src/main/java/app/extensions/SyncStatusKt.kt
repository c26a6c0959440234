/*
 * Starts a repository sync and reports its outcome once. The listener is registered before the
 * sync is requested, so an early status change is not missed, and it removes itself once the
 * repository is done or the sync stops with an error.
 */
@file:JvmName("SyncStatusKt")
package app.extensions

import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.sdk.api.sync.SyncTrigger
import com.zendelix.sdk.api.sync.engine.SyncError

/**
 * Requests a sync of [type] and invokes [callback] once that repository is done or the sync failed.
 */
fun RepositoryManager.requestSyncAndAwait(
    syncTrigger: SyncTrigger = SyncTrigger.AUTOMATIC,
    type: Repository.Type,
    callback: (SyncError?) -> Unit
) {
    registerSyncStatusListener(object : RepositoryManager.SyncStatusListener {
        override fun onStatusChanged(authority: SyncAuthority?, status: SyncStatus?) {
            // A sync that stops without an error, and without this type among the done
            // repositories, keeps waiting.
            val isDone = status?.doneRepositories?.contains(type) == true ||
                    (status?.isRunning == false && status.syncError != null)

            if (isDone) {
                unregisterSyncStatusListener(this)
                // isDone holds only for a non-null status, and the callback receives null when
                // that status carries no error.
                callback(status!!.syncError)
            }
        }
    })

    requestSync(syncTrigger, type)
}

/**
 * Same as above, using [SyncTrigger.AUTOMATIC].
 */
fun RepositoryManager.requestSyncAndAwait(type: Repository.Type, callback: (SyncError?) -> Unit) {
    requestSyncAndAwait(SyncTrigger.AUTOMATIC, type, callback)
}
