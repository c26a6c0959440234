package app.wear.sync

import android.content.Context
import app.wear.ModelSender

/** A model the watch shows, sent as JSON by the [ModelSender] whenever it changes. */
abstract class BaseWearHandler(val modelId: String) {
    val id: String
        get() = modelId

    var sender: ModelSender? = null

    abstract fun buildPayload(context: Context): ByteArray?

    /** Sends the model to every connected watch. */
    fun notifyDataChanged() {
        sender?.send(this, null)
    }
}
