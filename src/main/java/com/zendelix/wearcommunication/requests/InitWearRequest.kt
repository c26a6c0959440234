/*
 * Pairs the init path with a WearInitPayload handed to the WearRequest base and rebuilds the reply
 * as a WearInitPayload; a null reply stays null.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.WearInitPayload

class InitWearRequest(payload: WearInitPayload)
    : WearRequest<WearInitPayload>(INIT_REQUEST, payload) {
    companion object {
        const val INIT_REQUEST = "/init_request"
    }

    override fun createResponse(bytes: ByteArray?): WearInitPayload? {
        return bytes?.let { WearInitPayload.fromBytes(bytes) }
    }
}
