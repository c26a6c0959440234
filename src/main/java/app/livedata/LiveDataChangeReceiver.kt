/*
 * Relays received broadcasts that carry an action to the given BroadcastLiveData. If a
 * filter-equal intent is held in the pending set, nothing is forwarded and that entry is dropped
 * instead.
 */
package app.livedata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.logging.Logger2
import java.util.HashSet

/**
 * Receives broadcasts and forwards those that are not pending to the given [BroadcastLiveData].
 */
class LiveDataChangeReceiver(private val liveData: BroadcastLiveData<*>) : BroadcastReceiver() {

    private val pendingIntents = HashSet<Intent>()

    /**
     * Matches by Intent.filterEquals, so extras are not compared. Returns true on the first match
     * and removes that match only when keepInList is true.
     */
    fun consumePendingIntent(intent: Intent, keepInList: Boolean): Boolean {
        val iterator = pendingIntents.iterator()
        while (iterator.hasNext()) {
            val pendingIntent = iterator.next()

            if (intent.filterEquals(pendingIntent)) {
                if (keepInList) {
                    iterator.remove()
                }

                return true
            }
        }

        return false
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == null) return

        Logger2.log(LiveDataChangeReceiver::class.java.name, "Received liveDataChanged action: ${intent.action}, data: ${intent.dataString}")

        // Forward the intent if it is not pending
        if (!consumePendingIntent(intent, true)) {
            liveData.onReceive(intent)
        }
    }
}
