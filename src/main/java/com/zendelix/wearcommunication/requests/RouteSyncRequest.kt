/*
 * Asks for the route by sending a counter as text, and decodes the reply into a RouteSyncPayload
 * that holds a GeoJSON feature collection and a route-changed counter. The request body is the
 * counter's decimal string, for example 7 becomes "7", not JSON. Only the reply side uses Jackson,
 * and getByteArray and fromBytes are the write and read ends of that JSON mapping.
 */
package com.zendelix.wearcommunication.requests

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection
import com.zendelix.wearcommunication.WearRequest
import com.zendelix.wearcommunication.payloads.IWearPayload
import com.zendelix.wearcommunication.payloads.StringPayload
import java.io.IOException

// Counter to detect changes in the route
class RouteSyncRequest(counter: Int)
    : WearRequest<RouteSyncRequest.RouteSyncPayload>(SYNC_REQUEST, StringPayload("" + counter)) {
    companion object {
        const val SYNC_REQUEST = "/routesync"
    }

    /**
     * Null bytes give null, and malformed JSON also gives null because fromBytes catches the parse
     * error.
     */
    override fun createResponse(bytes: ByteArray?): RouteSyncPayload? {
        return bytes?.let {
            RouteSyncPayload.fromBytes(bytes)
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    class RouteSyncPayload : IWearPayload {
        constructor()

        @JsonIgnore
        override fun getByteArray(): ByteArray? {
            val mapper = ObjectMapper()
            try {
                return mapper.writeValueAsBytes(this)
            } catch (e: JsonProcessingException) {
                e.printStackTrace()
            }
            return null
        }

        constructor(route: GeoJsonFeatureCollection?, routeChangedCounter: Int) {
            this.route = route
            this.routeChangedCounter = routeChangedCounter
        }

        @JsonProperty("route")
        var route: GeoJsonFeatureCollection? = null

        @JsonProperty("routeChangedCounter")
        var routeChangedCounter: Int = 0

        companion object {
            @JsonIgnore
            fun fromBytes(bytes: ByteArray): RouteSyncPayload? {
                var mapper = ObjectMapper()
                mapper.registerModule(KotlinModule.Builder().build())
                // With auto-detection off, only the @JsonProperty members route and
                // routeChangedCounter are read from the JSON. Other keys are skipped because of
                // the class-level ignoreUnknown.
                mapper.disable(
                    MapperFeature.AUTO_DETECT_CREATORS,
                    MapperFeature.AUTO_DETECT_FIELDS,
                    MapperFeature.AUTO_DETECT_GETTERS,
                    MapperFeature.AUTO_DETECT_IS_GETTERS)
                return try {
                    mapper.readValue<RouteSyncPayload>(bytes)
                } catch (e: IOException) {
                    null
                }
            }
        }
    }
}
