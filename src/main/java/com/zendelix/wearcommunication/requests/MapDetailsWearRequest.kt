/*
 * Sends a MapDetails payload under the map details path and decodes any reply with
 * MapDetails.fromBytes, returning null when no reply bytes arrive.
 */
package com.zendelix.wearcommunication.requests

import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.MapDetails

class MapDetailsWearRequest(details: MapDetails)
    : WearRequest<MapDetails>(MAP_DETAILS_REQUEST, details) {
    companion object {
        const val MAP_DETAILS_REQUEST = "/map_details_request"
    }

    override fun createResponse(bytes: ByteArray?): MapDetails? {
        return bytes?.let { MapDetails.fromBytes(bytes) }
    }
}
