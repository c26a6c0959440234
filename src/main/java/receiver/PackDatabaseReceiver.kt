package receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Receives the start and the result of PackDatabaseService's map cache clearing. */
abstract class PackDatabaseReceiver : BroadcastReceiver() {

    abstract fun onCacheStarted()

    /** [result] is null on success, else the error message. */
    abstract fun onCacheResult(result: String?)

    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            ACTION_STARTED -> onCacheStarted()
            ACTION_FINISHED -> onCacheResult(intent.getStringExtra("pack_database_error"))
        }
    }

    companion object {
        private const val ACTION_STARTED = "com.zendelix.offline.PACK_DATABASE_STARTED"
        private const val ACTION_FINISHED = "com.zendelix.offline.PACK_DATABASE_FINISHED"

        @JvmStatic
        fun getIntentFilter() = IntentFilter(ACTION_STARTED).apply { addAction(ACTION_FINISHED) }
    }
}
