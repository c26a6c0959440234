package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.IWearPayload

/** A request to the other device under [uri]; its answer is read by [createResponse]. */
abstract class WearRequest<T : IWearPayload>(val uri: String, val payload: IWearPayload) {
    abstract fun createResponse(bytes: ByteArray?): T?
}
