/*
 * Binds the health connect path string to a HealthConnectPayload request and decodes the reply
 * bytes back into that payload type; a null reply stays null.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.HealthConnectPayload

class HealthConnectWearRequest(payload: HealthConnectPayload)
    : WearRequest<HealthConnectPayload>(HEALTH_CONNECT_REQUEST, payload) {
    companion object {
        const val HEALTH_CONNECT_REQUEST = "/health_connect_request"
    }

    override fun createResponse(bytes: ByteArray?): HealthConnectPayload? {
        return bytes?.let { HealthConnectPayload.fromBytes(bytes) }
    }
}
