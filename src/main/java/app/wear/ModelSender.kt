package app.wear

import android.content.Context
import app.wear.sync.BaseWearHandler
import com.google.android.gms.wearable.Wearable

/** Sends models to the watch under "/model_<id>". */
class ModelSender(context: Context) {
    private val appContext = context.applicationContext

    /** Sends the handler's model to the node, or to every connected node when [toNodeId] is null. */
    fun send(handler: BaseWearHandler, toNodeId: String?) {
        val payload = handler.buildPayload(appContext) ?: return
        val path = PATH_PREFIX + handler.id
        if (toNodeId != null) {
            Wearable.getMessageClient(appContext).sendMessage(toNodeId, path, payload)
        } else {
            Wearable.getNodeClient(appContext).connectedNodes.addOnSuccessListener { nodes ->
                nodes.forEach { Wearable.getMessageClient(appContext).sendMessage(it.id, path, payload) }
            }
        }
    }

    companion object {
        const val PATH_PREFIX = "/model_"
    }
}
