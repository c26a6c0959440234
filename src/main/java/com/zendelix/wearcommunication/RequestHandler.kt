package com.zendelix.wearcommunication

import android.content.Context
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.zendelix.wearcommunication.payloads.IWearPayload

/**
 * Requests and responses between phone and watch. A request is a message whose path is the
 * request's uri; its response goes back to the sender under "<uri>/response/<request id>".
 * Messages whose path starts with "/send_" ask for models and are no requests.
 */
class RequestHandler(context: Context, private val isWatch: Boolean) {
    private val appContext = context.applicationContext
    private val pending = HashMap<String, WearRequest<*>>()

    /** Responses to this device's requests, by request uri. */
    val responses = HashMap<String, IWearPayload?>()

    fun handleMessage(event: MessageEvent): DataPackage? {
        val path = event.path
        if (path.startsWith("/send_")) return null
        val responseAt = path.indexOf(RESPONSE)
        if (responseAt >= 0) {
            val request = synchronized(pending) { pending.remove(path.substring(responseAt + RESPONSE.length)) }
            if (request != null) responses[request.uri] = request.createResponse(event.data?.takeIf { it.isNotEmpty() })
            return null
        }
        return DataPackage(path, event.data ?: ByteArray(0), event.requestId, event.sourceNodeId)
    }

    fun sendResponse(request: DataPackage, payload: IWearPayload?) {
        Wearable.getMessageClient(appContext).sendMessage(request.sourceNodeId,
            request.uri + RESPONSE + request.requestId, payload?.getByteArray() ?: ByteArray(0))
    }

    /** Sends the request to every reachable device of the other side. */
    fun sendRequest(request: WearRequest<*>) {
        val capability = if (isWatch) CAPABILITY_PHONE else CAPABILITY_WATCH
        Wearable.getCapabilityClient(appContext).getCapability(capability, CapabilityClient.FILTER_REACHABLE)
            .addOnSuccessListener { info ->
                for (node in info.nodes) {
                    Wearable.getMessageClient(appContext).sendMessage(node.id, request.uri, request.payload.getByteArray())
                        .addOnSuccessListener { id -> synchronized(pending) { pending[id.toString()] = request } }
                }
            }
    }

    companion object {
        const val RESPONSE = "/response/"
        const val CAPABILITY_WATCH = "zendelix_watch"
        const val CAPABILITY_PHONE = "zendelix_phone"
    }
}
